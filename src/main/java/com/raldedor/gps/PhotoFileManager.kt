package com.raldedor.gps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Photo files live in filesDir/photos, the folder res/xml/file_paths.xml shares through the
 * FileProvider (authority com.raldedor.gps.fileprovider).
 */
object PhotoFileManager {

    private const val PHOTOS_DIR = "photos"

    /** EXIF date format; the tags carry no time zone, so the device's zone is assumed. */
    private const val EXIF_DATE_PATTERN = "yyyy:MM:dd HH:mm:ss"

    /** Creates the photos folder when missing, so the file can be written right away. */
    fun file(context: Context, fileName: String): File {
        val dir = File(context.filesDir, PHOTOS_DIR)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, fileName)
    }

    /** The time suffix keeps a reused id from overwriting an older photo's file. */
    fun newFileName(id: Int): String = "photo_${id}_${System.currentTimeMillis()}.jpg"

    /**
     * Copies the content behind uri into the photos folder. Returns newFileName on success, or
     * null when the uri can't be read or the write fails; a partial copy is deleted.
     */
    fun copyFromUri(context: Context, uri: Uri, newFileName: String): String? {
        val target = file(context, newFileName)
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { i -> FileOutputStream(target).use { o -> i.copyTo(o) } }
            newFileName
        } catch (_: Exception) {
            target.delete()
            null
        }
    }

    /**
     * Decodes with the largest power-of-two inSampleSize that keeps the longest side at or above
     * maxSize, so the result is between maxSize and twice maxSize (or the original size when it is
     * already smaller). Returns null when the file is missing or not an image.
     */
    fun decodeSampledBitmap(path: String, maxSize: Int): Bitmap? {
        // Decodes from streams that this code closes, read once for the bounds and once for the
        // pixels.
        val file = File(path)
        return try {
            if (!file.isFile) return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            file.inputStream().buffered().use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val longest = maxOf(bounds.outWidth, bounds.outHeight)
            var sample = 1
            while (maxSize > 0 && longest / (sample * 2) >= maxSize) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            file.inputStream().buffered().use { BitmapFactory.decodeStream(it, null, options) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Position from the GPS tags and capture time from DateTimeOriginal, else DateTime, as epoch
     * milliseconds. Absent or unreadable tags stay null.
     */
    fun readExif(path: String): ExifPhotoData {
        return try {
            val exif = ExifInterface(path)
            val latLong = exif.latLong
            val altitude =
                if (exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
                    exif.getAltitude(0.0)
                } else {
                    null
                }
            val dateText = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
            ExifPhotoData(
                latitude = latLong?.get(0),
                longitude = latLong?.get(1),
                altitude = altitude,
                timestamp = dateText?.let { parseExifDate(it) }
            )
        } catch (_: Exception) {
            ExifPhotoData()
        }
    }

    private fun parseExifDate(text: String): Long? =
        try {
            SimpleDateFormat(EXIF_DATE_PATTERN, Locale.US)
                .apply { isLenient = false }
                .parse(text.trim())
                ?.time
        } catch (_: Exception) {
            null
        }

    /**
     * The picked file's display name from the content resolver, else the uri's last path
     * segment, else "".
     */
    fun originalDisplayName(context: Context, uri: Uri): String {
        val fromResolver = try {
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (col >= 0 && cursor.moveToFirst()) cursor.getString(col) else null
                }
        } catch (_: Exception) {
            null
        }
        return fromResolver?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: ""
    }
}
