package com.raldedor.gps

import androidx.compose.runtime.Composer

/**
 * Captures six lists, six callbacks, the flags changed, changed1 and defaults, and the rest. The
 * call can then be replayed with only a Composer and an Int. Field order must match the argument
 * order below.
 */
public class ProjectsPageRestart(
    @JvmField public val gpsData: GpsData,
    @JvmField public val projects: List<*>,
    @JvmField public val waypoints: List<*>,
    @JvmField public val tracks: List<*>,
    @JvmField public val polygons: List<*>,
    @JvmField public val photos: List<*>,
    @JvmField public val selectedId: Int?,
    @JvmField public val onBack: Function0<*>,
    @JvmField public val onSaveProject: Function1<*, *>,
    @JvmField public val onSetActive: Function1<*, *>,
    @JvmField public val onDeleteProject: Function1<*, *>,
    @JvmField public val onSavePhoto: Function1<*, *>,
    @JvmField public val onDeletePhoto: Function1<*, *>,
    @JvmField public val annotationSets: List<*>,
    @JvmField public val help: Function2<*, *, *>,
    @JvmField public val onSaveAnnotations: Function1<*, *>,
    @JvmField public val changed: Int,
    @JvmField public val changed1: Int,
    @JvmField public val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * If composer is not a Composer or force is not an Int, the casts throw ClassCastException
     * before anything is forwarded.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        return projectsPageRestart(
            this.gpsData,
            this.projects,
            this.waypoints,
            this.tracks,
            this.polygons,
            this.photos,
            this.selectedId,
            this.onBack,
            this.onSaveProject,
            this.onSetActive,
            this.onDeleteProject,
            this.onSavePhoto,
            this.onDeletePhoto,
            this.annotationSets,
            this.help,
            this.onSaveAnnotations,
            this.changed,
            this.changed1,
            this.defaults,
            composer as Composer,
            force as Int
        )
    }
}
