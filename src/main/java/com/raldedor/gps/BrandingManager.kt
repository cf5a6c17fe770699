/*
 * Keeps one logo file in app storage. saveLogoFromUri copies picked content to a temporary cache
 * file, downsamples it and rewrites the logo as PNG, which the other methods read or delete.
 */
package com.raldedor.gps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object BrandingManager {

    private const val LOGO_FILE_NAME = "branding_logo.png"
    private const val MAX_LOGO_SIZE = 600

    fun logoFile(context: Context): File = File(context.filesDir, LOGO_FILE_NAME)

    fun hasLogo(context: Context): Boolean = logoFile(context).exists()

    fun loadLogoBitmap(context: Context): Bitmap? {
        return try {
            val f = logoFile(context)
            if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
        } catch (_: Exception) {
            null
        }
    }

    fun saveLogoFromUri(context: Context, uri: Uri): Boolean {
        val tmp = File(context.cacheDir, "logo_tmp_${System.currentTimeMillis()}")
        return try {
            // The fallback return happens only when the resolver gives no stream, before any temp
            // file is written.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tmp).use { output -> input.copyTo(output) }
            } ?: return false

            // The size cap of 600 is passed to decodeSampledBitmap, and the temp file is deleted
            // right after decoding whether or not it succeeded.
            val bmp = PhotoFileManager.decodeSampledBitmap(tmp.absolutePath, MAX_LOGO_SIZE)
            tmp.delete()
            if (bmp == null) return false

            FileOutputStream(logoFile(context)).use { out ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            true
        } catch (e: Exception) {
            tmp.delete()
            false
        }
    }

    fun deleteLogo(context: Context): Boolean {
        return try {
            val f = logoFile(context)
            // A logo that is already absent counts as a successful delete.
            if (f.exists()) f.delete() else true
        } catch (_: Exception) {
            false
        }
    }
}
