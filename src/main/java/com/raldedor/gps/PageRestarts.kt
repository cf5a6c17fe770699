package com.raldedor.gps

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Targets of the restart and action classes: here those of TracksPageRestart, ProjectsPageRestart
// and ImportPickedImagesAction; photoDetailPageRestart and photoAnnotationPageRestart stand
// beside their pages in PhotosPage.kt, launchRewriteSuggestion in SharedComposables.kt. The page
// ones re-run their page with the captured fields: the page call is wrapped in a composable
// lambda, which at run time is a Function2<Composer, Int, Unit>, and invoked with the Composer
// and the force flag. AppShell and the photos page build those classes with changed, changed1
// and defaults at zero: no argument is known stable and no page parameter has a default.

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun tracksPageRestart(
    gpsData: GpsData,
    tracks: List<*>,
    liveTrackPoints: List<*>,
    activeProjectId: Int?,
    onBack: Function0<*>,
    onSave: Function1<*, *>,
    onViewRoute: Function1<*, *>,
    onDelete: Function1<*, *>,
    projects: List<*>,
    help: Function2<*, *, *>,
    activityTypeOptions: List<*>,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
): Any? {
    val page: @Composable () -> Unit = {
        TracksPage(
            gpsData, tracks as List<Track>, liveTrackPoints as List<TrackPoint>, activeProjectId,
            onBack as () -> Unit, onSave as (Track) -> Unit, onViewRoute as (Track) -> Unit,
            onDelete as (Int) -> Unit, projects as List<Project>, help as @Composable () -> Unit,
            activityTypeOptions as List<String>
        )
    }
    (page as Function2<Composer, Int, Unit>).invoke(composer, force)
    return Unit
}

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun projectsPageRestart(
    gpsData: GpsData,
    projects: List<*>,
    waypoints: List<*>,
    tracks: List<*>,
    polygons: List<*>,
    photos: List<*>,
    activeProjectId: Int?,
    onBack: Function0<*>,
    onSaveProject: Function1<*, *>,
    onSetActive: Function1<*, *>,
    onDeleteProject: Function1<*, *>,
    onSavePhoto: Function1<*, *>,
    onDeletePhoto: Function1<*, *>,
    annotationSets: List<*>,
    help: Function2<*, *, *>,
    onSaveAnnotations: Function1<*, *>,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
): Any? {
    val page: @Composable () -> Unit = {
        ProjectsPage(
            gpsData, projects as List<Project>, waypoints as List<Waypoint>, tracks as List<Track>,
            polygons as List<Polygon>, photos as List<Photo>, activeProjectId, onBack as () -> Unit,
            onSaveProject as (Project) -> Unit, onSetActive as (Int?) -> Unit,
            onDeleteProject as (Int) -> Unit, onSavePhoto as (Photo) -> Unit,
            onDeletePhoto as (Int) -> Unit, annotationSets as List<PhotoAnnotationSet>,
            help as @Composable () -> Unit, onSaveAnnotations as (PhotoAnnotationSet) -> Unit
        )
    }
    (page as Function2<Composer, Int, Unit>).invoke(composer, force)
    return Unit
}

/**
 * Result of the gallery picker on the photos page: imports the picked images off the main thread
 * with ids after the highest photo id, for the active project.
 */
@Suppress("UNCHECKED_CAST")
fun launchImportPickedImages(
    items: List<*>,
    scope: CoroutineScope,
    importing: MutableState<*>,
    context: Context,
    selectedId: Int?,
    onAdd: Function1<*, *>,
    value: List<*>
): Any? {
    val uris = value.filterIsInstance<Uri>()
    if (uris.isEmpty()) return Unit
    val importingState = importing as MutableState<Boolean>
    importingState.value = true
    val nextId = Ref.IntRef()
    nextId.element = (items.filterIsInstance<Photo>().maxOfOrNull { it.id } ?: 0) + 1
    scope.launch(Dispatchers.IO) {
        importPickedImages(uris, nextId, context, selectedId, onAdd as (Photo) -> Unit, importingState)
    }
    return Unit
}
