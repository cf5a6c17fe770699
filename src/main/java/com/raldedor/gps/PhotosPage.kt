/*
 * Shows a project's photos and, while one is selected, replaces the list with that photo's detail
 * page or annotation page. PhotosPage keeps the selection, the annotating flag and the pending
 * camera capture in saveable state. Its camera, gallery and permission launchers turn their
 * results into Photo values through onSavePhoto. The detail page edits a photo's text and report
 * flag. The annotation page turns gestures into shapes through annotationFromGesture and saves
 * them as one PhotoAnnotationSet. Both draw through AnnotatedPicture and drawAnnotationShapes,
 * which scale 0..1 fractions to the picture's size.
 */
package com.raldedor.gps

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Longest side, in pixels, of the picture decoded for the detail and annotation pages. */
private const val PICTURE_MAX_SIZE = 1280

/**
 * The photos of one project: PhotosPageItem (camera, gallery import, counts) and a card per photo
 * (PhotosPageItemContent). A tapped card, or a new camera capture, opens its detail page
 * (PhotoDetailPageRestart) and from there the annotation page
 * (PhotoAnnotationPageRestart). New photos carry the active project's id.
 */
@Composable
fun PhotosPage(
    gps: GpsData,
    project: Project,
    projects: List<Project>,
    allPhotos: List<Photo>,
    activeProjectId: Int?,
    onBack: () -> Unit,
    onSavePhoto: (Photo) -> Unit,
    onDeletePhoto: (Int) -> Unit,
    annotationSets: List<PhotoAnnotationSet>,
    help: @Composable () -> Unit,
    onSaveAnnotations: (PhotoAnnotationSet) -> Unit,
) {
    // Handed to the launchers and to the header item for file access and imports.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null shows the list; an id shows that photo's pages if allPhotos still contains it.
    val selectedPhotoId = rememberSaveable { mutableStateOf<Int?>(null) }
    // Only read while a photo is selected; back and delete set it to false again.
    val annotating = rememberSaveable { mutableStateOf(false) }
    // Saveable, so the capture is still known when the activity comes back from the camera anew.
    val pendingCaptureId = rememberSaveable { mutableStateOf(0) }
    // A blank name means no capture is in flight, and the camera result is then ignored.
    val pendingCaptureFileName = rememberSaveable { mutableStateOf("") }
    // Plain remember, so the dialog is not restored after the activity is recreated.
    val showCameraPermissionDialog = remember { mutableStateOf(false) }
    // Passed to the import action, which sets it to true once at least one image has been picked.
    val importing = remember { mutableStateOf(false) }

    // TakePicture only reports whether the image was saved to the uri given at launch, so the file
    // name and id have to come from the saved state.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val fileName = pendingCaptureFileName.value
        // A blank name means there is no capture from this page, or the result was already
        // handled.
        if (fileName.isBlank()) return@rememberLauncherForActivityResult
        // Cleared before branching, so a repeated result for the same capture creates nothing.
        pendingCaptureFileName.value = ""
        if (saved) {
            // The fix current when the picture comes back.
            val hasFix = gps.latitude != null && gps.longitude != null
            // Each reading is copied as it is and may be null. captureMethod and gpsOrigin are
            // filled only when both coordinates exist. For example, latitude set but longitude
            // null gives hasFix false, an empty captureMethod, and the latitude still stored.
            val photo = Photo(
                id = pendingCaptureId.value,
                fileName = fileName,
                latitude = gps.latitude,
                longitude = gps.longitude,
                altitude = gps.altitude,
                hdop = gps.hdop,
                satellites = gps.satellites,
                captureMethod = if (hasFix) "GNSS" else "",
                source = "Cámara",
                gpsOrigin = if (hasFix) gps.deviceName else "",
                timestamp = System.currentTimeMillis(),
                projectId = activeProjectId,
            )
            // The detail opens only once allPhotos holds the saved photo, because selected is
            // looked up there by id; until then the list stays.
            onSavePhoto(photo)
            SelectPhotoAction(photo, selectedPhotoId)()
        } else {
            // Cancelled: the camera may have left an empty file behind.
            PhotoFileManager.file(context, fileName).delete()
        }
    }
    // PickMultipleVisualMedia delivers a List<Uri>, which is the type the action is cast to.
    // launchImportPickedImages returns at once on an empty pick; otherwise it numbers the new
    // photos after the highest id in allPhotos.
    @Suppress("UNCHECKED_CAST")
    val pickImagesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
        ImportPickedImagesAction(allPhotos, scope, importing, context, activeProjectId, onSavePhoto)
            as (List<Uri>) -> Unit
    )
    // A refused permission does nothing; a granted one goes through launchCamera with the same
    // capture state.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchCamera(context, allPhotos, takePictureLauncher, showCameraPermissionDialog, pendingCaptureId, pendingCaptureFileName)
        }
    }

    // The search covers all photos, not only this project's. After a delete the id no longer
    // matches, selected is null and the list shows.
    val selected = allPhotos.firstOrNull { it.id == selectedPhotoId.value }
    if (selected != null) {
        // Both coordinates are required, matching the check the cards and the detail page make
        // before their non-null formatting.
        val hasGps = selected.latitude != null && selected.longitude != null
        // Requires a non-empty set for this photo; only then does the annotation page start from
        // the saved shapes.
        val hasAnnotations = annotationSets.any { it.photoId == selected.id && it.shapes.isNotEmpty() }
        // One step back: from the annotations to the detail, from the detail to the list.
        val back: () -> Unit = { if (annotating.value) { annotating.value = false } else { selectedPhotoId.value = null } }
        // Selection and annotating are reset before onDeletePhoto, so the next composition shows
        // the list.
        val delete: () -> Unit = {
            annotating.value = false
            selectedPhotoId.value = null
            onDeletePhoto(selected.id)
        }
        // Entered from the detail page's annotate button; back leaves it one level.
        val annotate: () -> Unit = { annotating.value = true }
        // Both classes take the same arguments, and annotating alone decides which page runs.
        // activeProjectId fills their selectedId field.
        val page: Function2<Any?, Any?, Any?> = if (annotating.value) {
            PhotoAnnotationPageRestart(
                gps, selected, projects, activeProjectId, hasGps, hasAnnotations, back, delete, annotate,
                onSavePhoto, onSaveAnnotations, annotationSets, help as Function2<*, *, *>, 0, 0, 0
            )
        } else {
            PhotoDetailPageRestart(
                gps, selected, projects, activeProjectId, hasGps, hasAnnotations, back, delete, annotate,
                onSavePhoto, onSaveAnnotations, annotationSets, help as Function2<*, *, *>, 0, 0, 0
            )
        }
        // At run time a composable () -> Unit is a Function2 of Composer and Int, which matches
        // the invoke of both restart classes; invoke then casts its arguments back to those types.
        @Suppress("UNCHECKED_CAST")
        (page as @Composable () -> Unit)()
        // Returning here also skips the camera permission dialog while a photo is selected.
        return
    }

    // Only this project's photos are listed, even when a new photo went to a different active
    // project.
    val projectPhotos = allPhotos.filter { it.projectId == project.id }
    // One header item, then one item per project photo.
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            // The header receives the launchers and the capture state, so camera captures and
            // gallery imports both start from it.
            PhotosPageItem(
                project.name, onBack, context, allPhotos, pendingCaptureId, pendingCaptureFileName,
                takePictureLauncher, pickImagesLauncher, projectPhotos, showCameraPermissionDialog, importing
            ).invoke(this)
            // New photos take activeProjectId, so viewing another project warns where they will
            // go. "ninguno" covers both a null id and an id with no matching project.
            if (project.id != activeProjectId) {
                val activeName = projects.firstOrNull { it.id == activeProjectId }?.name ?: "ninguno"
                Text("Las fotos nuevas se asignan al proyecto activo: $activeName.", fontSize = 12.sp)
            }
            help()
            // The header still shows the camera and import controls when there are no photos.
            if (projectPhotos.isEmpty()) Text("Este proyecto aún no tiene fotos.", color = Color.Gray)
        }
        // Items are addressed by index with no key, so a card's identity follows its position in
        // projectPhotos.
        items(projectPhotos.size) { index ->
            PhotosPageItemContent(projectPhotos, selectedPhotoId, context, onSavePhoto, projects).invoke(this, index)
        }
    }

    // Set to true through the state handed to launchCamera and the header; confirming closes the
    // dialog before the system permission request starts.
    if (showCameraPermissionDialog.value) {
        AlertDialog(
            onDismissRequest = { showCameraPermissionDialog.value = false },
            title = { Text("Permiso de cámara") },
            text = { Text("Para tomar fotos, Raldedor GPS necesita acceso a la cámara.") },
            confirmButton = {
                Button(onClick = {
                    showCameraPermissionDialog.value = false
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }) { Text("Conceder permiso") }
            },
            dismissButton = {
                OutlinedButton(onClick = { showCameraPermissionDialog.value = false }) { Text("Cancelar") }
            }
        )
    }
}

/**
 * A photo's detail: the picture with its saved annotations, its data, title, description and
 * observations (saved with "Guardar cambios"), the include-in-report flag, the way to the
 * annotation page, and delete after a confirmation. hasGps and hasAnnotations are worked out by
 * the photos page; onBack leaves the page, onDelete deletes the photo (and its file), onAnnotate
 * opens the annotation page; onUpdate saves the photo.
 */
@Composable
fun PhotoDetailPage(
    gps: GpsData,
    photo: Photo,
    projects: List<Project>,
    activeProjectId: Int?,
    hasGps: Boolean,
    hasAnnotations: Boolean,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onAnnotate: () -> Unit,
    onUpdate: (Photo) -> Unit,
    onSaveAnnotations: (PhotoAnnotationSet) -> Unit,
    annotationSets: List<PhotoAnnotationSet>,
    help: @Composable () -> Unit,
) {
    // Needed to resolve the photo's file in the app's photos folder.
    val context = LocalContext.current
    // Decoded during composition, once per file name. With PICTURE_MAX_SIZE 1280, a 4000x3000
    // image gets inSampleSize 2 and decodes at 2000x1500. A missing or unreadable file gives null,
    // and a grey box is shown instead.
    val bitmap = remember(photo.fileName) {
        PhotoFileManager.decodeSampledBitmap(PhotoFileManager.file(context, photo.fileName).absolutePath, PICTURE_MAX_SIZE)
    }
    // Keyed on photo.id: opening another photo resets the fields, while a saved update to the same
    // photo keeps what was typed.
    var title by remember(photo.id) { mutableStateOf(photo.title) }
    var description by remember(photo.id) { mutableStateOf(photo.description) }
    var observaciones by remember(photo.id) { mutableStateOf(photo.observaciones) }
    // Once set, the saved message stays until another photo is shown, even if the fields are
    // edited again.
    var status by remember(photo.id) { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    // Shapes from the first set for this photo, or an empty list when there is none.
    val shapes = annotationSets.firstOrNull { it.photoId == photo.id }?.shapes.orEmpty()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("DETALLE DE FOTO", style = MaterialTheme.typography.headlineMedium)
            help()
        }
        Button(onClick = onBack) { Text("← Volver a las fotos") }
        Spacer(Modifier.height(8.dp))
        AnnotatedPicture(bitmap, shapes, "Foto ${photo.title.ifBlank { defaultPhotoLabel(photo.id) }}")
        Spacer(Modifier.height(8.dp))
        if (hasGps) {
            // hasGps guarantees both values; Locale.US keeps a dot as the decimal separator.
            Text("📍 ${String.format(Locale.US, "%.6f, %.6f", photo.latitude, photo.longitude)}", fontSize = 12.sp)
        } else {
            Text("Sin ubicación GPS", fontSize = 12.sp, color = Color.Gray)
        }
        // Only the readings that exist are shown. For example, altitude 512.34 and 9 satellites
        // with no HDOP gives "Altitud: 512.3 m · Satélites: 9".
        val readings = listOfNotNull(
            photo.altitude?.let { String.format(Locale.US, "Altitud: %.1f m", it) },
            photo.hdop?.let { String.format(Locale.US, "HDOP: %.1f", it) },
            photo.satellites?.let { "Satélites: $it" },
        )
        if (readings.isNotEmpty()) Text(readings.joinToString(" · "), fontSize = 12.sp)
        Text(formatTimestamp(photo.timestamp), fontSize = 12.sp)
        // Blank parts are skipped, so a camera photo without a fix shows only its source.
        val origin = listOf(photo.source, photo.gpsOrigin, photo.originalFileName).filter { it.isNotBlank() }
        if (origin.isNotEmpty()) Text("Origen: ${origin.joinToString(" · ")}", fontSize = 12.sp)
        Text("Proyecto: ${projects.find { it.id == photo.projectId }?.name ?: "sin asignar"}", fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // Edits stay local until "Guardar cambios" is pressed.
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Título") }, singleLine = true)
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Descripción") }, minLines = 2)
        OutlinedTextField(observaciones, { observaciones = it }, Modifier.fillMaxWidth(), label = { Text("Observaciones") }, minLines = 2)
        Spacer(Modifier.height(6.dp))
        // Only the title is trimmed. copy keeps every other field as it is in the photo passed in,
        // including includeInReport.
        Button(
            onClick = {
                onUpdate(photo.copy(title = title.trim(), description = description, observaciones = observaciones))
                status = "Cambios guardados"
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Guardar cambios") }
        if (status.isNotBlank()) Text(status, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box shows the photo's stored value. Because the text fields are keyed on
            // photo.id, an update from this toggle does not reset unsaved edits.
            Checkbox(checked = photo.includeInReport, onCheckedChange = IncludeToggleAction(onUpdate, photo))
            Text("Incluir en el reporte", fontSize = 12.sp)
        }
        OutlinedButton(onClick = onAnnotate, modifier = Modifier.fillMaxWidth()) {
            // The count is the number of shapes drawn over the picture above.
            Text(if (hasAnnotations) "✏️ Editar anotaciones (${shapes.size})" else "✏️ Anotar foto")
        }
        // Delete always goes through the confirmation dialog below.
        OutlinedButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) { Text("🗑️ Eliminar foto") }
    }

    // The dialog is closed before onDelete, which clears the selection and removes the photo.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Eliminar foto") },
            text = { Text("¿Eliminar esta foto, su archivo y sus anotaciones? No se puede deshacer.") },
            confirmButton = {
                Button(onClick = {
                    confirmDelete = false
                    onDelete()
                }) { Text("Eliminar") }
            },
            dismissButton = { OutlinedButton(onClick = { confirmDelete = false }) { Text("Cancelar") } }
        )
    }
}

/**
 * The annotation page of a photo: pick FLECHA, CIRCULO, RECTANGULO or TEXTO and ROJO, AMARILLO or
 * VERDE, then drag over the picture (from the first point to the last) or tap it (TEXTO writes
 * its text there; the other shapes get a standard size around the tapped point). Undo, clear,
 * and save through onSaveAnnotations, which also goes back to the detail. It shares the detail
 * page's parameters: it starts from the saved shapes when hasAnnotations, and onBack returns to
 * the detail; hasGps, onDelete, onAnnotate and onUpdate are the detail's.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PhotoAnnotationPage(
    gps: GpsData,
    photo: Photo,
    projects: List<Project>,
    activeProjectId: Int?,
    hasGps: Boolean,
    hasAnnotations: Boolean,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onAnnotate: () -> Unit,
    onUpdate: (Photo) -> Unit,
    onSaveAnnotations: (PhotoAnnotationSet) -> Unit,
    annotationSets: List<PhotoAnnotationSet>,
    help: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Same decoding as the detail page, so the shape fractions map onto the same picture.
    val bitmap = remember(photo.fileName) {
        PhotoFileManager.decodeSampledBitmap(PhotoFileManager.file(context, photo.fileName).absolutePath, PICTURE_MAX_SIZE)
    }
    // Loaded once per photo id and then edited locally; changes to annotationSets afterwards are
    // not pulled in until the id changes.
    val shapes = remember(photo.id) {
        mutableStateListOf<AnnotationShape>().apply {
            if (hasAnnotations) addAll(annotationSets.firstOrNull { it.photoId == photo.id }?.shapes.orEmpty())
        }
    }
    // Tool, color and text are not keyed on the photo, so they carry over when another photo is
    // annotated.
    var tool by remember { mutableStateOf(AnnotationShapeType.FLECHA) }
    var color by remember { mutableStateOf(AnnotationColor.ROJO) }
    var text by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("ANOTAR FOTO", style = MaterialTheme.typography.headlineMedium)
            help()
        }
        Button(onClick = onBack) { Text("← Volver a la foto") }
        Spacer(Modifier.height(8.dp))
        // One chip per shape type, labelled with the enum name.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AnnotationShapeType.entries.forEach { type ->
                FilterChip(selected = tool == type, onClick = { tool = type }, label = { Text(type.name, fontSize = 12.sp) })
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AnnotationColor.entries.forEach { c ->
                FilterChip(
                    selected = color == c,
                    onClick = { color = c },
                    label = { Text(c.name, fontSize = 12.sp) },
                    leadingIcon = { Box(Modifier.size(12.dp).background(c.toComposeColor(), CircleShape)) }
                )
            }
        }
        // The typed text is kept when switching tools and is used again when TEXTO is chosen.
        if (tool == AnnotationShapeType.TEXTO) {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Texto de la anotación") }, singleLine = true)
        }
        Text(
            if (tool == AnnotationShapeType.TEXTO && text.isBlank()) "Escribe el texto y toca la foto donde va."
            else "Arrastra sobre la foto para dibujar la figura.",
            fontSize = 12.sp
        )
        Spacer(Modifier.height(6.dp))
        // Passed as the modifier, so the gesture area is exactly the picture.
        AnnotatedPicture(
            bitmap, shapes, "Foto para anotar",
            Modifier.pointerInput(tool, color, text) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    var end = down.position
                    while (true) {
                        // Follows only the first pointer and stops if its change disappears.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        end = change.position
                        // Consumed so the enclosing vertical scroll does not take the drag.
                        change.consume()
                        // The lift position is the gesture's end.
                        if (!change.pressed) break
                    }
                    // At least 1 to avoid dividing by zero before the picture has a size.
                    val w = size.width.toFloat().coerceAtLeast(1f)
                    val h = size.height.toFloat().coerceAtLeast(1f)
                    // For example, a press at x 200 on an 800-wide picture gives 0.25. Points
                    // dragged past the edges are clamped to 0..1.
                    val start = Offset((down.position.x / w).coerceIn(0f, 1f), (down.position.y / h).coerceIn(0f, 1f))
                    val stop = Offset((end.x / w).coerceIn(0f, 1f), (end.y / h).coerceIn(0f, 1f))
                    // One above the highest id, or 1 when the list is empty; after an undo the
                    // removed id is used again.
                    val id = (shapes.maxOfOrNull { it.id } ?: 0) + 1
                    // A gesture that makes no shape adds nothing.
                    annotationFromGesture(id, tool, color, text.trim(), start, stop)?.let { shapes.add(it) }
                }
            }
        )
        Spacer(Modifier.height(8.dp))
        Text("Anotaciones: ${shapes.size}", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Removes the most recent shape; the enabled guard keeps removeAt off an empty list.
            OutlinedButton(onClick = { shapes.removeAt(shapes.lastIndex) }, enabled = shapes.isNotEmpty()) { Text("Deshacer") }
            OutlinedButton(onClick = { shapes.clear() }, enabled = shapes.isNotEmpty()) { Text("Borrar todo") }
        }
        // Saves the whole list, even when it is empty, and then goes back to the detail page.
        Button(
            onClick = {
                onSaveAnnotations(PhotoAnnotationSet(photo.id, shapes.toList()))
                onBack()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Guardar anotaciones") }
    }
}

/**
 * The shape a gesture makes, with start and stop as fractions of the picture. A tap places TEXTO
 * at the point (none without text); the other shapes take a drag of at least 2 % of the picture.
 */
internal fun annotationFromGesture(
    id: Int,
    type: AnnotationShapeType,
    color: AnnotationColor,
    text: String,
    start: Offset,
    stop: Offset,
): AnnotationShape? {
    // Only start is used, so a drag with TEXTO places the text where the drag began.
    if (type == AnnotationShapeType.TEXTO) {
        return if (text.isBlank()) null else AnnotationShape(id, type, color, start.x, start.y, text = text)
    }
    // The distance is measured in fractions of width and height. For example, (0.10, 0.10) to
    // (0.11, 0.11) is about 0.014 and gives null, while (0.12, 0.12) is about 0.028 and gives a
    // shape.
    return if (hypot(stop.x - start.x, stop.y - start.y) >= 0.02f) AnnotationShape(id, type, color, start.x, start.y, stop.x, stop.y) else null
}

/**
 * The picture at its own aspect ratio (4:3 grey when it can't be read) with the shapes drawn over
 * it; modifier goes first, so a pointerInput there covers exactly the picture.
 */
@Composable
private fun AnnotatedPicture(bitmap: Bitmap?, shapes: List<AnnotationShape>, description: String, modifier: Modifier = Modifier) {
    // For example, 2000x1500 gives 1.333. A null or zero-sized bitmap gives 4:3.
    val ratio = if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) bitmap.width.toFloat() / bitmap.height else 4f / 3f
    // The caller's modifier comes first, then the width and ratio are applied, so the gesture area
    // and the drawing area match.
    Box(
        modifier.fillMaxWidth().aspectRatio(ratio).background(Color.LightGray)
            .semantics { contentDescription = description }
    ) {
        if (bitmap != null) {
            // The box already has the bitmap's ratio, so FillBounds neither distorts the image nor
            // leaves margins, and the fractions map straight onto its pixels.
            Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        } else {
            Text("Sin vista previa", Modifier.align(Alignment.Center), color = Color.DarkGray)
        }
        // Covers the whole box, so without a bitmap the shapes are drawn over the grey 4:3 area.
        Canvas(Modifier.fillMaxSize()) {
            drawIntoCanvas { drawAnnotationShapes(it.nativeCanvas, shapes, size.width, size.height) }
        }
    }
}

/**
 * Draws shapes over a picture drawn at width x height on canvas (the screen and the reports use
 * it alike). Coordinates are fractions 0..1 of the picture: FLECHA runs from (x1, y1) to its head
 * at (x2, y2); CIRCULO is the ellipse and RECTANGULO the box with corners (x1, y1) and (x2, y2);
 * TEXTO writes text with its baseline starting at (x1, y1). Line width and text size follow the
 * picture's size.
 */
fun drawAnnotationShapes(canvas: android.graphics.Canvas, shapes: List<AnnotationShape>, width: Float, height: Float) {
    // Sizes follow the longest side. At 1080 px the stroke is 9, the text 49.1 and the arrow head
    // 43.2; the minimums of 2 and 12 apply to small pictures.
    val unit = maxOf(width, height)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = (unit / 120f).coerceAtLeast(2f)
        strokeCap = Paint.Cap.ROUND
        textSize = (unit / 22f).coerceAtLeast(12f)
    }
    // A single paint is reused, so each shape sets its own color and style.
    shapes.forEach { s ->
        paint.color = s.color.toComposeColor().toArgb()
        val x1 = s.x1 * width
        val y1 = s.y1 * height
        val x2 = s.x2 * width
        val y2 = s.y2 * height
        when (s.type) {
            AnnotationShapeType.FLECHA -> {
                paint.style = Paint.Style.STROKE
                canvas.drawLine(x1, y1, x2, y2, paint)
                // The angle of the shaft. The two head strokes point back along it, 0.45 rad to
                // either side.
                val angle = atan2(y2 - y1, x2 - x1)
                val head = unit / 25f
                for (side in listOf(-1, 1)) {
                    val a = angle + Math.PI.toFloat() + side * 0.45f
                    canvas.drawLine(x2, y2, x2 + head * cos(a), y2 + head * sin(a), paint)
                }
            }
            AnnotationShapeType.CIRCULO -> {
                paint.style = Paint.Style.STROKE
                // min and max make the drag direction irrelevant.
                canvas.drawOval(minOf(x1, x2), minOf(y1, y2), maxOf(x1, x2), maxOf(y1, y2), paint)
            }
            AnnotationShapeType.RECTANGULO -> {
                paint.style = Paint.Style.STROKE
                canvas.drawRect(minOf(x1, x2), minOf(y1, y2), maxOf(x1, x2), maxOf(y1, y2), paint)
            }
            AnnotationShapeType.TEXTO -> {
                paint.style = Paint.Style.FILL
                // The baseline sits at the start point, so the text rises above the spot that was
                // tapped.
                canvas.drawText(s.text, x1, y1, paint)
            }
        }
    }
}

/**
 * Wraps PhotoDetailPage in a composable lambda and invokes it with the composer and flag that
 * PhotoDetailPageRestart passes. changed, changed1 and defaults are not read. The list casts are
 * unchecked, so a wrong element type fails only where an element is used.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun photoDetailPageRestart(
    gpsData: GpsData, photo: Photo, projects: List<*>, activeProjectId: Int?, hasGps: Boolean, hasAnnotations: Boolean,
    onBack: Function0<*>, onDelete: Function0<*>, onAnnotate: Function0<*>, onUpdate: Function1<*, *>,
    onSaveAnnotations: Function1<*, *>, annotationSets: List<*>, help: Function2<*, *, *>,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int
): Any? {
    // The casts restore the page's parameter types from the star-typed fields.
    val page: @Composable () -> Unit = {
        PhotoDetailPage(
            gpsData, photo, projects as List<Project>, activeProjectId, hasGps, hasAnnotations, onBack as () -> Unit,
            onDelete as () -> Unit, onAnnotate as () -> Unit, onUpdate as (Photo) -> Unit,
            onSaveAnnotations as (PhotoAnnotationSet) -> Unit, annotationSets as List<PhotoAnnotationSet>,
            help as @Composable () -> Unit
        )
    }
    (page as Function2<Composer, Int, Unit>).invoke(composer, force)
    // Always Unit, whichever page ran.
    return Unit
}

/**
 * Same as photoDetailPageRestart, but it runs PhotoAnnotationPage for PhotoAnnotationPageRestart.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun photoAnnotationPageRestart(
    gpsData: GpsData, photo: Photo, projects: List<*>, activeProjectId: Int?, hasGps: Boolean, hasAnnotations: Boolean,
    onBack: Function0<*>, onDelete: Function0<*>, onAnnotate: Function0<*>, onUpdate: Function1<*, *>,
    onSaveAnnotations: Function1<*, *>, annotationSets: List<*>, help: Function2<*, *, *>,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int
): Any? {
    // Given the same arguments as the detail page; the annotation page reads its shapes through
    // hasAnnotations and annotationSets.
    val page: @Composable () -> Unit = {
        PhotoAnnotationPage(
            gpsData, photo, projects as List<Project>, activeProjectId, hasGps, hasAnnotations, onBack as () -> Unit,
            onDelete as () -> Unit, onAnnotate as () -> Unit, onUpdate as (Photo) -> Unit,
            onSaveAnnotations as (PhotoAnnotationSet) -> Unit, annotationSets as List<PhotoAnnotationSet>,
            help as @Composable () -> Unit
        )
    }
    (page as Function2<Composer, Int, Unit>).invoke(composer, force)
    // Always Unit.
    return Unit
}
