package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PhotoDetailPage(
    gps: GpsData,
    photo: Photo,
    projects: List<Project>,
    activeProjectId: Int?,
    firstFlag: Boolean,
    secondFlag: Boolean,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onAnnotate: () -> Unit,
    onUpdate: (Photo) -> Unit,
    onSaveAnnotations: (PhotoAnnotationSet) -> Unit,
    annotationSets: List<PhotoAnnotationSet>,
    help: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) { Text(photo.title) }
}

@Composable
fun PhotoAnnotationPage(
    gps: GpsData,
    photo: Photo,
    projects: List<Project>,
    activeProjectId: Int?,
    firstFlag: Boolean,
    secondFlag: Boolean,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onAnnotate: () -> Unit,
    onUpdate: (Photo) -> Unit,
    onSaveAnnotations: (PhotoAnnotationSet) -> Unit,
    annotationSets: List<PhotoAnnotationSet>,
    help: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) { Text(photo.title) }
}

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun photoDetailPageRestart(
    gpsData: GpsData, photo: Photo, projects: List<*>, activeProjectId: Int?, firstFlag: Boolean, secondFlag: Boolean,
    onBack: Function0<*>, onDelete: Function0<*>, onAnnotate: Function0<*>, onUpdate: Function1<*, *>,
    onSaveAnnotations: Function1<*, *>, annotationSets: List<*>, help: Function2<*, *, *>,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int
): Any? {
    val page: @Composable () -> Unit = {
        PhotoDetailPage(
            gpsData, photo, projects as List<Project>, activeProjectId, firstFlag, secondFlag, onBack as () -> Unit,
            onDelete as () -> Unit, onAnnotate as () -> Unit, onUpdate as (Photo) -> Unit,
            onSaveAnnotations as (PhotoAnnotationSet) -> Unit, annotationSets as List<PhotoAnnotationSet>,
            help as @Composable () -> Unit
        )
    }
    (page as Function2<Composer, Int, Unit>).invoke(composer, force)
    return Unit
}

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun photoAnnotationPageRestart(
    gpsData: GpsData, photo: Photo, projects: List<*>, activeProjectId: Int?, firstFlag: Boolean, secondFlag: Boolean,
    onBack: Function0<*>, onDelete: Function0<*>, onAnnotate: Function0<*>, onUpdate: Function1<*, *>,
    onSaveAnnotations: Function1<*, *>, annotationSets: List<*>, help: Function2<*, *, *>,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int
): Any? {
    val page: @Composable () -> Unit = {
        PhotoAnnotationPage(
            gpsData, photo, projects as List<Project>, activeProjectId, firstFlag, secondFlag, onBack as () -> Unit,
            onDelete as () -> Unit, onAnnotate as () -> Unit, onUpdate as (Photo) -> Unit,
            onSaveAnnotations as (PhotoAnnotationSet) -> Unit, annotationSets as List<PhotoAnnotationSet>,
            help as @Composable () -> Unit
        )
    }
    (page as Function2<Composer, Int, Unit>).invoke(composer, force)
    return Unit
}
