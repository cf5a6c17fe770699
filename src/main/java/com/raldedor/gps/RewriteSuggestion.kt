/*
 * Asks AiAssistant to rewrite text with the current AI settings and writes the outcome into
 * Compose state.
 */
package com.raldedor.gps

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun rewriteSuggestion(
    aiBaseUrl: State<String>,
    aiApiKey: State<String>,
    aiModel: State<String>,
    currentText: String,
    loading: MutableState<Boolean>,
    suggestion: MutableState<String>,
    errorText: MutableState<String>
) {
    val result = AiAssistant.rewriteText(
        aiBaseUrl.value,
        aiApiKey.value,
        aiModel.value,
        currentText
    )
    // Loading is cleared before branching, so it drops on success and failure alike; only one of
    // suggestion or errorText is set.
    loading.value = false
    if (result.success) {
        suggestion.value = result.text
    } else {
        errorText.value = result.error
    }
}
