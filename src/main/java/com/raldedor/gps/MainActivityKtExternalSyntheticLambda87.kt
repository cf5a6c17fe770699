package com.raldedor.gps

import androidx.compose.runtime.Composer

/**
 * Captures six lists, six callbacks, the flags changed, changed1 and defaults, and the rest. The
 * call can then be replayed with only a Composer and an Int. Field order must match the argument
 * order below.
 */
public class MainActivityKtExternalSyntheticLambda87(
    @JvmField public val gpsData: GpsData,
    @JvmField public val firstList: List<*>,
    @JvmField public val secondList: List<*>,
    @JvmField public val thirdList: List<*>,
    @JvmField public val fourthList: List<*>,
    @JvmField public val fifthList: List<*>,
    @JvmField public val selectedId: Int?,
    @JvmField public val action: Function0<*>,
    @JvmField public val firstCallback: Function1<*, *>,
    @JvmField public val secondCallback: Function1<*, *>,
    @JvmField public val thirdCallback: Function1<*, *>,
    @JvmField public val fourthCallback: Function1<*, *>,
    @JvmField public val fifthCallback: Function1<*, *>,
    @JvmField public val sixthList: List<*>,
    @JvmField public val content: Function2<*, *, *>,
    @JvmField public val sixthCallback: Function1<*, *>,
    @JvmField public val changed: Int,
    @JvmField public val changed1: Int,
    @JvmField public val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * If composer is not a Composer or force is not an Int, the casts throw ClassCastException
     * before anything is forwarded.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        return projectsPageRestart(
            this.gpsData,
            this.firstList,
            this.secondList,
            this.thirdList,
            this.fourthList,
            this.fifthList,
            this.selectedId,
            this.action,
            this.firstCallback,
            this.secondCallback,
            this.thirdCallback,
            this.fourthCallback,
            this.fifthCallback,
            this.sixthList,
            this.content,
            this.sixthCallback,
            this.changed,
            this.changed1,
            this.defaults,
            composer as Composer,
            force as Int
        )
    }
}
