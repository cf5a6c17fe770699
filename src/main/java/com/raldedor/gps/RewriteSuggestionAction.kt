/*
 * Holds the text, coroutine scope, AI settings and result states for a rewrite request, and
 * invoking it with no arguments hands them all to launchRewriteSuggestion.
 */
package com.raldedor.gps

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

public class RewriteSuggestionAction(
    @JvmField public val text: String,
    @JvmField public val scope: CoroutineScope,
    @JvmField public val loading: MutableState<*>,
    @JvmField public val aiBaseUrl: State<*>,
    @JvmField public val aiApiKey: State<*>,
    @JvmField public val suggestion: MutableState<*>,
    @JvmField public val aiModel: State<*>,
    @JvmField public val errorText: MutableState<*>
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Arguments follow launchRewriteSuggestion's own order, which interleaves settings and
        // result states unlike rewriteSuggestion.
        return launchRewriteSuggestion(
            this.text,
            this.scope,
            this.loading,
            this.aiBaseUrl,
            this.aiApiKey,
            this.suggestion,
            this.aiModel,
            this.errorText
        )
    }
}
