/*
 * Builds polygons from GPS fixes and keeps the saved list. Vertices collect in PolygonBuilder's
 * point flow until the polygon is closed, and then become a new Polygon appended to the shared
 * polygons state. Every change to that list (close, rename, delete) is followed by save(), which
 * writes it in a coroutine. Four page-level holders (expanded ids, editing id, delete id and the
 * construction-table polygon) are handed to each SavedPolygonCard. The cards' buttons write into
 * those holders, and PolygonPage opens the matching dialog while a holder is set.
 */
package com.raldedor.gps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

/** No polygon is being renamed or awaits delete confirmation. */
private const val NO_POLYGON = -1

/**
 * Builds a polygon vertex by vertex from the current fix (PolygonBuilder) and lists the saved
 * polygons with their area, perimeter and construction table.
 */
@Composable
fun PolygonPage(gps: GpsData, polygons: MutableState<List<Polygon>>, projects: List<Project>, activeProjectId: Int?, onBack: () -> Unit) {
    // Captured here so save() can hand it to savePolygons from inside the coroutine.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The settings are passed down as State objects rather than values, so each child reads them
    // at the point where it formats text.
    val coordinateFormat = SettingsManager.coordinateFormat.collectAsState()
    val utmZoneOverride = SettingsManager.utmZoneOverride.collectAsState()
    val utmHemisphereOverride = SettingsManager.utmHemisphereOverride.collectAsState()
    val unitSystem = SettingsManager.unitSystem.collectAsState()
    // The vertices added so far; canClose and the live area and perimeter are all derived from
    // this list on every recomposition.
    val inProgress by PolygonBuilder.points.collectAsState()
    // Holds the ids of the cards that are currently open; more than one card can be open at once.
    val expandedPolygonIds = remember { mutableStateOf(setOf<Int>()) }
    // Holds NO_POLYGON while no rename is in progress; any other value is the id whose rename
    // dialog is showing.
    val editingId = remember { mutableStateOf(NO_POLYGON) }
    val editingText = remember { mutableStateOf("") }
    val deleteConfirmId = remember { mutableStateOf(NO_POLYGON) }
    val constructionTablePolygon = remember { mutableStateOf<Polygon?>(null) }
    // A null activeProjectId, or one matching no project, both show as "ninguno".
    val activeProjectName = projects.firstOrNull { it.id == activeProjectId }?.name ?: "ninguno"
    // Each call launches a new coroutine in the composition's scope, so a save still running is
    // cancelled if PolygonPage leaves composition.
    val save = { scope.launch { savePolygons(context, polygons) } }

    // The first item is the builder panel; one card per saved polygon follows it.
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            // On close, the new id is the highest existing id plus one, or 1 for an empty list.
            // Example: ids 1, 2, 3 give 4; after deleting 3 the next close reuses 3. hasFix needs
            // both latitude and longitude, and closing is offered only from three vertices up.
            PolygonPageItem(
                onBack = onBack,
                polygons = polygons.value,
                polygonInProgress = inProgress,
                gps = gps,
                hasFix = gps.latitude != null && gps.longitude != null,
                activeProjectName = activeProjectName,
                onAddPoint = { PolygonBuilder.addPoint(gps) },
                cerrarPoligono = {
                    val vertices = PolygonBuilder.close()
                    val id = (polygons.value.maxOfOrNull { it.id } ?: 0) + 1
                    polygons.value = polygons.value + Polygon(
                        id = id,
                        name = "Polígono $id",
                        points = vertices,
                        projectId = activeProjectId,
                        source = sourceLabel(gps.source)
                    )
                    save()
                },
                canClose = inProgress.size >= 3,
                onCancel = { PolygonBuilder.cancel() },
                liveArea = polygonAreaSquareMeters(inProgress),
                livePerimeter = polygonPerimeterMeters(inProgress),
                unitSystem = unitSystem,
                coordinateFormat = coordinateFormat,
                utmZoneOverride = utmZoneOverride,
                utmHemisphereOverride = utmHemisphereOverride
            )
        }
        // Items are keyed by polygon id, so ids in the list must be unique or LazyColumn rejects
        // the duplicate key.
        items(polygons.value, key = { it.id }) { polygon ->
            val isExpanded = polygon.id in readExpandedPolygonIds(expandedPolygonIds)
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // The holders are passed through so the card's buttons can set page-level state;
                // the dialogs themselves are drawn below in PolygonPage.
                SavedPolygonCard(
                    polygon, isExpanded, projects, unitSystem, expandedPolygonIds, editingId,
                    editingText, deleteConfirmId, constructionTablePolygon
                )
            }
        }
    }

    // Dismissing the dialog only resets editingId; the polygon list is untouched.
    if (editingId.value != NO_POLYGON) {
        RenameDialog("Renombrar polígono", editingText, { setEditingId(editingId, NO_POLYGON) }) {
            TextButton(onClick = {
                // A blank name renames nothing; either way editing ends.
                val id = editingId.value
                val newName = editingText.value.trim()
                if (newName.isNotBlank()) {
                    // The map keeps the list order and leaves every other polygon as it is; if the
                    // id is gone, nothing changes but save still runs.
                    polygons.value = polygons.value.map { if (it.id == id) it.copy(name = newName) else it }
                    save()
                }
                setEditingId(editingId, NO_POLYGON)
            }) { Text("Renombrar") }
        }
    }

    if (deleteConfirmId.value != NO_POLYGON) {
        val id = deleteConfirmId.value
        // The polygon may already be missing from the list, in which case the dialog shows an
        // empty name.
        val polygon = polygons.value.firstOrNull { it.id == id }
        // The id is also dropped from the expanded set, because ids are reused (max + 1) and a new
        // polygon could otherwise open already expanded.
        DeleteConfirmDialog("Eliminar polígono", polygon?.name ?: "", onConfirm = {
            polygons.value = polygons.value.filter { it.id != id }
            save()
            setExpandedPolygonIds(expandedPolygonIds, readExpandedPolygonIds(expandedPolygonIds) - id)
        }) { setDeleteConfirmId(deleteConfirmId, NO_POLYGON) }
    }

    // The holder stores the Polygon object itself rather than an id, so the table shows the points
    // it held when it was opened.
    constructionTablePolygon.value?.let { polygon ->
        ConstructionTableDialog(
            polygon, unitSystem, coordinateFormat, utmZoneOverride, utmHemisphereOverride
        ) { setConstructionTablePolygon(constructionTablePolygon, null) }
    }
}

/** One saved polygon: a header that expands and collapses, rename, delete and its details. */
@Composable
private fun SavedPolygonCard(
    polygon: Polygon,
    isExpanded: Boolean,
    projects: List<Project>,
    unitSystem: State<UnitSystem>,
    expandedPolygonIds: MutableState<Set<Int>>,
    editingId: MutableState<Int>,
    editingText: MutableState<String>,
    deleteConfirmId: MutableState<Int>,
    constructionTablePolygon: MutableState<Polygon?>
) {
    // Both values are recomputed from the points on each recomposition and formatted in the
    // selected unit system.
    val area = formatAreaUnit(polygonAreaSquareMeters(polygon.points), unitSystem.value)
    val perimeter = formatDistanceUnit(polygonPerimeterMeters(polygon.points), unitSystem.value)
    Column(Modifier.padding(12.dp)) {
        // The whole header row toggles expansion; the rename and delete buttons inside it handle
        // their own clicks.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = PolygonExpandToggle(isExpanded, polygon, expandedPolygonIds)),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            // weight(1f) gives the name column the leftover width so the buttons on the right keep
            // their space.
            Column(Modifier.weight(1f)) {
                Text(polygon.name, fontWeight = FontWeight.Bold)
                Text("$area · $perimeter", fontSize = 12.sp, color = Color.Gray)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The rename and delete handlers only set the page's holders; PolygonPage then
                // shows the dialog for them.
                TextButton(onClick = PolygonEditStart(polygon, editingId, editingText)) { Text("✎") }
                TextButton(onClick = PolygonDeleteRequest(polygon, deleteConfirmId)) { Text("🗑") }
                Text(if (isExpanded) "▲" else "▼", Modifier.padding(start = 4.dp, end = 4.dp))
            }
        }
        // The details and the construction-table button exist only while the card is expanded.
        if (isExpanded) {
            Spacer(Modifier.height(6.dp))
            Text("Vértices: ${polygon.points.size}")
            Text("Superficie: $area")
            Text("Perímetro: $perimeter")
            Text("Fecha: ${formatTimestamp(polygon.createdAt)}", fontSize = 12.sp)
            // A missing projectId, or an id with no matching project, shows as unassigned.
            val projectName = projects.find { it.id == polygon.projectId }?.name ?: "sin asignar"
            Text("Proyecto: $projectName", fontSize = 12.sp)
            // The source line is left out entirely when the source is blank.
            if (polygon.source.isNotBlank()) Text("Fuente: ${polygon.source}", fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = PolygonConstructionTableOpen(polygon, constructionTablePolygon),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Cuadro de construcción") }
        }
    }
}

/**
 * The polygon's construction table: per vertex its coordinates (display settings), the distance
 * (unit setting) and azimuth to the next vertex, and the interior angle.
 */
@Composable
private fun ConstructionTableDialog(
    polygon: Polygon,
    unitSystem: State<UnitSystem>,
    coordinateFormat: State<CoordinateFormat>,
    utmZoneOverride: State<Int?>,
    utmHemisphereOverride: State<Boolean?>,
    onClose: () -> Unit
) {
    // One row per vertex, in the order the vertices were recorded.
    val rows = constructionTable(polygon.points)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Cuadro de construcción: ${polygon.name}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                rows.forEachIndexed { i, row ->
                    if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    // The last row wraps around to the first row's vertex. Example: with 4 rows,
                    // index 3 labels the leg "V4 → V1" if the vertices are numbered 1 to 4.
                    val next = if (i + 1 < rows.size) rows[i + 1].vertex else rows.first().vertex
                    // Each vertex is formatted in the chosen coordinate format, honouring any UTM
                    // zone or hemisphere override.
                    val cd = coordinateDisplay(
                        row.latitude, row.longitude, coordinateFormat.value,
                        utmZoneOverride.value, utmHemisphereOverride.value
                    )
                    Text("V${row.vertex}", fontWeight = FontWeight.Bold)
                    // A zone note is appended in parentheses only when one exists; orEmpty turns
                    // the null case into nothing.
                    Text("${cd.label1}: ${cd.value1}" + cd.zoneNote?.let { " ($it)" }.orEmpty(), fontSize = 12.sp)
                    Text("${cd.label2}: ${cd.value2}", fontSize = 12.sp)
                    Text("V${row.vertex} → V$next: ${formatDistanceUnit(row.distanceToNextM, unitSystem.value)}")
                    // An azimuth that rounds to 360.00° is north: shown as 0.00°.
                    Text("Azimut: ${formatDegrees(if (row.azimuthToNextDeg >= 359.995) 0.0 else row.azimuthToNextDeg)}")
                    Text("Ángulo interior: ${formatDegrees(row.interiorAngleDeg)}")
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Cerrar") } }
    )
}

/**
 * Locale.US fixes the decimal point whatever the device locale; for example, 45.678 becomes
 * "45.68°".
 */
private fun formatDegrees(deg: Double): String = String.format(Locale.US, "%.2f°", deg)
