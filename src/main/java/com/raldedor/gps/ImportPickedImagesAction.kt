/*
 * Bundles the state needed to import picked images into one callable object, so invoking it with
 * the picked list forwards everything to launchImportPickedImages.
 */
package com.raldedor.gps

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

public class ImportPickedImagesAction(
    @JvmField public val items: List<*>,
    @JvmField public val scope: CoroutineScope,
    @JvmField public val importing: MutableState<*>,
    @JvmField public val context: Context,
    @JvmField public val selectedId: Int?,
    @JvmField public val onAdd: Function1<*, *>
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        // The argument is cast to List without a check, so a non-list value fails here with an
        // exception.
        return launchImportPickedImages(
            this.items,
            this.scope,
            this.importing,
            this.context,
            this.selectedId,
            this.onAdd,
            value as List<*>
        )
    }
}
