package com.raldedor.gps

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Takes no argument when invoked. Everything passed on comes from these eight fields, in
 * constructor order, so reordering them changes which state the target gets.
 */
public class MainActivityKtExternalSyntheticLambda67(
    @JvmField public val text: String,
    @JvmField public val scope: CoroutineScope,
    @JvmField public val firstMutableState: MutableState<*>,
    @JvmField public val firstState: State<*>,
    @JvmField public val secondState: State<*>,
    @JvmField public val secondMutableState: MutableState<*>,
    @JvmField public val thirdState: State<*>,
    @JvmField public val thirdMutableState: MutableState<*>
) : Function0<Any?> {
    override fun invoke(): Any? {
        return launchRewriteSuggestion(
            this.text,
            this.scope,
            this.firstMutableState,
            this.firstState,
            this.secondState,
            this.secondMutableState,
            this.thirdState,
            this.thirdMutableState
        )
    }
}
