/*
 * Captures every argument of the photo annotation page so the page can be run again later as a
 * two-argument function of a Composer and an Int flag. PhotosPage builds one, with changed,
 * changed1 and defaults at zero, while its annotating state is true, and then calls it as a
 * composable. invoke hands the stored fields, in declaration order, to photoAnnotationPageRestart,
 * followed by the cast composer and flag.
 */
package com.raldedor.gps

import androidx.compose.runtime.Composer

/**
 * Has the same fields as PhotoDetailPageRestart but forwards them to a different
 * target, so the two are not interchangeable.
 */
public class PhotoAnnotationPageRestart(
    @JvmField public val gpsData: GpsData,
    @JvmField public val photo: Photo,
    @JvmField public val projects: List<*>,
    @JvmField public val selectedId: Int?,
    @JvmField public val hasGps: Boolean,
    @JvmField public val hasAnnotations: Boolean,
    @JvmField public val onBack: Function0<*>,
    @JvmField public val onDelete: Function0<*>,
    @JvmField public val onAnnotate: Function0<*>,
    @JvmField public val onUpdate: Function1<*, *>,
    @JvmField public val onSaveAnnotations: Function1<*, *>,
    @JvmField public val annotationSets: List<*>,
    @JvmField public val help: Function2<*, *, *>,
    @JvmField public val changed: Int,
    @JvmField public val changed1: Int,
    @JvmField public val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Casts throw ClassCastException unless composer is a Composer and force an Int.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        // The value returned is Unit. selectedId goes into the parameter that
        // photoAnnotationPageRestart names activeProjectId.
        return photoAnnotationPageRestart(
            this.gpsData,
            this.photo,
            this.projects,
            this.selectedId,
            this.hasGps,
            this.hasAnnotations,
            this.onBack,
            this.onDelete,
            this.onAnnotate,
            this.onUpdate,
            this.onSaveAnnotations,
            this.annotationSets,
            this.help,
            this.changed,
            this.changed1,
            this.defaults,
            composer as Composer,
            force as Int
        )
    }
}
