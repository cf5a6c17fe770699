package com.raldedor.gps

import androidx.compose.runtime.Composer

/**
 * Holds every value the target call needs, so it can run later with only a Composer and an Int.
 * Fields are set once and forwarded in declaration order.
 */
public class MainActivityKtExternalSyntheticLambda56(
    @JvmField public val gpsData: GpsData,
    @JvmField public val firstList: List<*>,
    @JvmField public val secondList: List<*>,
    @JvmField public val selectedId: Int?,
    @JvmField public val action: Function0<*>,
    @JvmField public val firstCallback: Function1<*, *>,
    @JvmField public val secondCallback: Function1<*, *>,
    @JvmField public val thirdCallback: Function1<*, *>,
    @JvmField public val thirdList: List<*>,
    @JvmField public val content: Function2<*, *, *>,
    @JvmField public val fourthList: List<*>,
    @JvmField public val changed: Int,
    @JvmField public val changed1: Int,
    @JvmField public val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts throw ClassCastException unless composer is a Composer and force is an Int.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        return tracksPageRestart(
            this.gpsData,
            this.firstList,
            this.secondList,
            this.selectedId,
            this.action,
            this.firstCallback,
            this.secondCallback,
            this.thirdCallback,
            this.thirdList,
            this.content,
            this.fourthList,
            this.changed,
            this.changed1,
            this.defaults,
            composer as Composer,
            force as Int
        )
    }
}
