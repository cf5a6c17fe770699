/*
 * Saves the photo list currently held in Compose state via PhotoStorage.
 */
package com.raldedor.gps

import android.content.Context
import androidx.compose.runtime.MutableState

fun savePhotos(context: Context, photos: MutableState<List<Photo>>) {
    PhotoStorage.save(context, photos.value)
}
