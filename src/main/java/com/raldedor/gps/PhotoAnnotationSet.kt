package com.raldedor.gps

/**
 * The marks drawn on one photo. AnnotationStorage drops sets whose shapes list is empty.
 */
data class PhotoAnnotationSet(
    val photoId: Int,
    val shapes: List<AnnotationShape>
)
