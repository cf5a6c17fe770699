/*
 * Holds the AI service base URL, API key and model name in memory as read-only StateFlows that
 * other code can observe, backed by private shared preferences. load copies the stored values into
 * the flows once per process. Each setter updates its flow first and then saves the value in the
 * background, ignoring any storage error.
 */
package com.raldedor.gps

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AiSettingsManager {

    private const val PREFS_NAME = "raldedor_gps_ai_settings"
    private const val KEY_BASE_URL = "ai_base_url"
    private const val KEY_API_KEY = "ai_api_key"
    private const val KEY_MODEL = "ai_model"

    private val _baseUrl = MutableStateFlow("")
    val baseUrl: StateFlow<String> = _baseUrl.asStateFlow()

    private val _apiKey = MutableStateFlow("")
    val apiKey: StateFlow<String> = _apiKey.asStateFlow()

    private val _model = MutableStateFlow("")
    val model: StateFlow<String> = _model.asStateFlow()

    /**
     * The flag is set before reading, so a read that throws is not retried later and the flows
     * keep their empty defaults.
     */
    private var loaded = false

    fun load(context: Context) {
        if (loaded) return
        loaded = true
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The ?: "" covers getString's nullable return, so the flows never hold null.
            _baseUrl.value = prefs.getString(KEY_BASE_URL, "") ?: ""
            _apiKey.value = prefs.getString(KEY_API_KEY, "") ?: ""
            _model.value = prefs.getString(KEY_MODEL, "") ?: ""
        } catch (_: Exception) { }
    }

    fun setBaseUrl(context: Context, value: String) {
        // The flow is updated before saving, so observers see the new value even if writing to
        // preferences throws.
        _baseUrl.value = value
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_BASE_URL, value).apply()
        } catch (_: Exception) { }
    }

    fun setApiKey(context: Context, value: String) {
        _apiKey.value = value
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_API_KEY, value).apply()
        } catch (_: Exception) { }
    }

    fun setModel(context: Context, value: String) {
        _model.value = value
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_MODEL, value).apply()
        } catch (_: Exception) { }
    }

    /**
     * The model is not checked here because AiAssistant sends a default model when it is blank.
     */
    fun isConfigured(): Boolean =
        _baseUrl.value.isNotBlank() && _apiKey.value.isNotBlank()
}
