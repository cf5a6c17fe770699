/*
 * Writes the current list of photo annotation sets to AnnotationStorage using the given context.
 */
package com.raldedor.gps

import android.content.Context
import androidx.compose.runtime.MutableState

fun saveAnnotationSets(
    context: Context,
    annotationSets: MutableState<List<PhotoAnnotationSet>>
) {
    AnnotationStorage.save(context, annotationSets.value)
}
