package com.raldedor.gps

/**
 * When success is true, text is non-blank; otherwise error holds the message.
 */
data class AiRewriteResult(
    val success: Boolean,
    val text: String = "",
    val error: String = "",
    /**
     * Código HTTP de la respuesta del servidor de IA, o 0 si la petición falló
     * con una excepción antes de obtener un resultado.
     */
    val httpCode: Int = 0
)
