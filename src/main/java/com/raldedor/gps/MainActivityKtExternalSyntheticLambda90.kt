package com.raldedor.gps

import androidx.compose.runtime.Composer

/**
 * Carries a Photo and two flags besides the lists and callbacks. Every field is handed on in
 * declaration order, so adding or reordering one must match the target's parameter list.
 */
public class MainActivityKtExternalSyntheticLambda90(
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
     * Fails with ClassCastException unless given a Composer and an Int.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        return photoDetailPageRestart(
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
