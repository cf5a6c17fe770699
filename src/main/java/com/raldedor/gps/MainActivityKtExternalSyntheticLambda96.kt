package com.raldedor.gps

import androidx.compose.runtime.Composer

/**
 * Has the same fields as MainActivityKtExternalSyntheticLambda90 but forwards them to a different
 * target, so the two are not interchangeable.
 */
public class MainActivityKtExternalSyntheticLambda96(
    @JvmField public val gpsData: GpsData,
    @JvmField public val photo: Photo,
    @JvmField public val firstList: List<*>,
    @JvmField public val selectedId: Int?,
    @JvmField public val firstFlag: Boolean,
    @JvmField public val secondFlag: Boolean,
    @JvmField public val firstAction: Function0<*>,
    @JvmField public val secondAction: Function0<*>,
    @JvmField public val thirdAction: Function0<*>,
    @JvmField public val firstCallback: Function1<*, *>,
    @JvmField public val secondCallback: Function1<*, *>,
    @JvmField public val secondList: List<*>,
    @JvmField public val content: Function2<*, *, *>,
    @JvmField public val changed: Int,
    @JvmField public val changed1: Int,
    @JvmField public val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Casts throw ClassCastException unless composer is a Composer and force an Int.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        return photoAnnotationPageRestart(
            this.gpsData,
            this.photo,
            this.firstList,
            this.selectedId,
            this.firstFlag,
            this.secondFlag,
            this.firstAction,
            this.secondAction,
            this.thirdAction,
            this.firstCallback,
            this.secondCallback,
            this.secondList,
            this.content,
            this.changed,
            this.changed1,
            this.defaults,
            composer as Composer,
            force as Int
        )
    }
}
