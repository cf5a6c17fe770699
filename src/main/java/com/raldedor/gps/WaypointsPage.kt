/*
 * Shows the live GNSS fix, saves it as a new waypoint, and lists, renames and deletes saved
 * waypoints. Each change replaces the shared waypoints list and is then written through
 * saveWaypoints. Settings flows are collected as State, so the coordinate text recomposes when the
 * format or the UTM overrides change. The remembered states expandedIds, editingId, editingText
 * and deleteConfirmId go to WaypointsPageItemContent for the rows. The rename and delete dialogs
 * after the LazyColumn read and clear the same states.
 */
package com.raldedor.gps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Saves the current fix as a waypoint and lists the saved ones. Every change is written through
 * saveWaypoints at once, so the list survives a restart.
 */
@Composable
fun WaypointsPage(gps: GpsData, waypoints: MutableState<List<Waypoint>>, projects: List<Project>, activeProjectId: Int?, onBack: () -> Unit) {
    val context = LocalContext.current
    // collectAsState turns each setting into a State, so a change in SettingsManager recomposes
    // this page with the new format or UTM zone and hemisphere.
    val coordinateFormat = SettingsManager.coordinateFormat.collectAsState()
    val utmZoneOverride = SettingsManager.utmZoneOverride.collectAsState()
    val utmHemisphereOverride = SettingsManager.utmHemisphereOverride.collectAsState()
    val unitSystem = SettingsManager.unitSystem.collectAsState()
    val name = remember { mutableStateOf("") }
    // Ids of cards shown expanded; a deleted waypoint's id is removed from here when its deletion
    // is confirmed.
    val expandedIds = remember { mutableStateOf(setOf<Int>()) }
    // Non-null while the rename dialog is open: it holds the id being renamed, and editingText
    // holds the draft name.
    val editingId = remember { mutableStateOf<Int?>(null) }
    val editingText = remember { mutableStateOf("") }
    // Non-null while a delete confirmation is pending for that waypoint id.
    val deleteConfirmId = remember { mutableStateOf<Int?>(null) }
    // A fix needs both coordinates; altitude, HDOP and satellites may still be null and show as a
    // dash.
    val hasFix = gps.latitude != null && gps.longitude != null
    // Read once per composition, so the header count, the row keys and the item content all use
    // the same list.
    val items = waypoints.value
    // Built on every composition from the current list and states; the LazyColumn calls it once
    // per row index.
    val content = WaypointsPageItemContent(
        items, expandedIds, coordinateFormat, utmZoneOverride, utmHemisphereOverride, projects,
        editingId, editingText, deleteConfirmId, unitSystem
    )

    // The header, the current-fix card and the save form are one item, so they scroll together
    // with the list.
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Column {
                PageHeader("WAYPOINTS", HelpTexts.WAYPOINTS, onBack)
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("POSICIÓN ACTUAL", fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // With no fix, null latitude and longitude go to coordinateDisplay; the
                        // result is recomputed on each recomposition.
                        val cd = coordinateDisplay(
                            gps.latitude, gps.longitude, coordinateFormat.value,
                            utmZoneOverride.value, utmHemisphereOverride.value
                        )
                        Text("${cd.label1}: ${cd.value1}" + cd.zoneNote?.let { " ($it)" }.orEmpty())
                        Text("${cd.label2}: ${cd.value2}")
                        Text("Altitud: ${gps.altitude?.let { String.format(Locale.US, "%.1f m", it) } ?: "—"}")
                        Text("HDOP: ${gps.hdop?.let { String.format(Locale.US, "%.1f", it) } ?: "—"}")
                        Text("Satélites: ${gps.satellites?.toString() ?: "—"}")
                        if (!hasFix) Text("Esperando posición GNSS...", fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = name.value,
                            onValueChange = { name.value = it },
                            label = { Text("Nombre del waypoint") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(8.dp))
                        // The button is disabled without a fix, and the click still checks both
                        // coordinates for null before building a Waypoint.
                        FeedbackButton(
                            onClick = {
                                val lat = gps.latitude
                                val lon = gps.longitude
                                if (lat != null && lon != null) {
                                    // The new id is one above the highest existing id, or 1 for an
                                    // empty list. For example, ids 1, 4 and 2 give 5. Deleting the
                                    // highest waypoint lets its id be given again.
                                    val id = (waypoints.value.maxOfOrNull { it.id } ?: 0) + 1
                                    // The list is replaced, not mutated, so the state sees the
                                    // change. A trimmed blank name becomes "Waypoint <id>", for
                                    // example "Waypoint 5".
                                    waypoints.value = waypoints.value + Waypoint(
                                        id = id,
                                        name = name.value.trim().ifBlank { "Waypoint $id" },
                                        latitude = lat,
                                        longitude = lon,
                                        altitude = gps.altitude,
                                        hdop = gps.hdop,
                                        satellites = gps.satellites,
                                        projectId = activeProjectId,
                                        source = sourceLabel(gps.source)
                                    )
                                    // Storage is written right after the state update. The name
                                    // field clears only when a waypoint was saved, so a click
                                    // without a fix keeps the typed text.
                                    saveWaypoints(context, waypoints)
                                    name.value = ""
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = hasFix
                        ) { Text("Guardar") }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Counts the list that was read at the top of this composition.
                Text("WAYPOINTS GUARDADOS: ${items.size}", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
            }
        }
        // Row keys come from each waypoint's id through WaypointsPageItemKey, and each row is
        // drawn by content at its index.
        items(
            items.size,
            key = WaypointsPageItemKey({ it.id }, items),
            contentType = WaypointsPageItemContentType(WaypointsPageNoContentType(), items)
        ) { index -> content(this, index) }
    }

    if (editingId.value != null) {
        // remember(waypoints) keeps one rename lambda while the same MutableState is passed, so
        // renameButton is not rebuilt on every recomposition.
        val onRename = remember(waypoints) {
            { id: Int, newName: String ->
                waypoints.value = waypoints.value.map { if (it.id == id) it.copy(name = newName) else it }
                // This runs after the map has replaced the matching entry. An id that is no longer
                // in the list leaves the list unchanged, but it is still written.
                saveWaypoints(context, waypoints)
            }
        }
        val renameButton = remember(onRename) { WaypointsPageRenameButton(onRename, editingId, editingText) }
        // The confirm button is called from a lambda: the class's composable invoke is a member
        // function, not the function type's runtime invoke.
        RenameDialog("Renombrar waypoint", editingText, { editingId.value = null }) { renameButton() }
    }

    // A pending id whose waypoint is gone still opens the dialog, with an empty name.
    deleteConfirmId.value?.let { id ->
        val wp = items.firstOrNull { it.id == id }
        // Confirming removes the waypoint, saves the list and drops the id from expandedIds, so a
        // later waypoint given the same id does not start expanded. The trailing lambda clears
        // deleteConfirmId.
        DeleteConfirmDialog("Eliminar waypoint", wp?.name ?: "", onConfirm = {
            waypoints.value = waypoints.value.filter { it.id != id }
            saveWaypoints(context, waypoints)
            expandedIds.value = expandedIds.value - id
        }) { deleteConfirmId.value = null }
    }
}
