/*
 * Renders one row of a lazy photo list as a clickable card. The instance holds the shared list,
 * selection state and callbacks, and Compose calls invoke with an item scope and an index for each
 * row. invoke loads a downscaled thumbnail, works out the GPS and title flags, and hands them to
 * PhotosPageCardContent. Tapping the card writes that photo's id into the shared selection state.
 */
package com.raldedor.gps

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PhotosPageItemContent(
    private val items: List<Photo>,
    private val selectedPhotoIdState: MutableState<Int?>,
    private val context: Context,
    private val onUpdate: (Photo) -> Unit,
    private val projects: List<Project>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val photo = items[index]
        // Thumbnail is decoded once per file name
        val bmp = remember(photo.fileName) {
            PhotoFileManager.decodeSampledBitmap(PhotoFileManager.file(context, photo.fileName).absolutePath, 160)
        }
        val hasGps = photo.latitude != null && photo.longitude != null
        // This is true only when the title is non-blank and both coordinates exist; for example, a
        // blank title with GPS gives false.
        val autoTitled = photo.title.isNotBlank() && hasGps
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { selectedPhotoIdState.value = photo.id },
            content = { PhotosPageCardContent(photo, onUpdate, bmp, hasGps, projects, autoTitled) },
        )
    }
}
