package com.raldedor.gps

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.io.use

/**
 * Escribe archivos exportados:
 *
 *  - Android 10+ (Q): se usa MediaStore → el archivo queda en Descargas/RaldedorGPS.
 *  - Android 9 e inferior: se escribe en getExternalFilesDir (carpeta de la app),
 *    o en filesDir si no hay almacenamiento externo.
 *
 * Nunca lanza excepción: si algo falla, devuelve null.
 */
object ExportManager {

    // Subcarpeta dentro de Descargas
    private const val DOWNLOAD_SUBFOLDER = "Download/RaldedorGPS"

    // BOM UTF-8 que se antepone a los CSV
    private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

    /**
     * Abre un OutputStream hacia el archivo destino.
     * Devuelve el stream y una ruta legible para mostrar al usuario (o null si falla).
     */
    private fun openOutputStream(
        context: Context,
        fileName: String,
        mimeType: String
    ): Pair<OutputStream, String>? {
        // Any exception from MediaStore or file I/O becomes null, which keeps the never-throws
        // contract.
        return try {
            // MediaStore.Downloads and RELATIVE_PATH exist only from API 29 (Q).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, DOWNLOAD_SUBFOLDER)
                }
                // insert returns null when the provider rejects the row, and that is treated as
                // failure.
                val uri = resolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
                ) ?: return null
                val stream = resolver.openOutputStream(uri) ?: return null
                // This path is a readable display string, not a filesystem path.
                stream to "Descargas/RaldedorGPS/$fileName"
            } else {
                // Android 9 o inferior: carpeta propia de la app
                val dir = context.getExternalFilesDir(null) ?: context.filesDir
                // An existing file with the same name is truncated and overwritten.
                val file = File(dir, fileName)
                FileOutputStream(file) to file.absolutePath
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Escribe texto (los CSV llevan BOM UTF-8). Devuelve la ruta legible o null. */
    fun exportText(context: Context, fileName: String, mimeType: String, content: String): String? {
        val (stream, path) = openOutputStream(context, fileName, mimeType) ?: return null
        return try {
            // use closes the stream even if a write throws; for text/csv the BOM precedes the
            // content.
            stream.use { out ->
                if (mimeType == "text/csv") out.write(UTF8_BOM)
                out.write(content.toByteArray(Charsets.UTF_8))
            }
            path
        } catch (e: Exception) {
            null
        }
    }

    /** Escribe binario. Devuelve la ruta legible o null. */
    fun exportBytes(context: Context, fileName: String, mimeType: String, bytes: ByteArray): String? {
        val (stream, path) = openOutputStream(context, fileName, mimeType) ?: return null
        return try {
            // Bytes are written as-is, with no BOM whatever the MIME type.
            stream.use { it.write(bytes) }
            path
        } catch (e: Exception) {
            null
        }
    }
}
