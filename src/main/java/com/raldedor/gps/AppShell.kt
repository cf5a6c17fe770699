/*
 * Composes the app's single screen. The first composition loads the settings, the licence and
 * every stored list into Compose state, and starts GNSS. One `page` state picks which page fills
 * the Scaffold, and MENU's buttons, the callbacks passed to pages and the system back key all set
 * it. The lists live here as states. The callbacks given to the track and project pages replace a
 * list with a new one and then write it with the matching save function, so every page sees the
 * change on the next recomposition. The licence flows can take the whole screen away at any time.
 */
package com.raldedor.gps

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldedor.gps.ui.theme.RaldedorTheme
import kotlinx.coroutines.launch

/**
 * The whole app: loads settings, licence and storages once, starts GnssManager, and shows the
 * current page between the top bar and the bottom bar. While the trial or the licence has run
 * out, only the licence screen shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppShell() {
    // The composition's Context, used for loading and for every save below. GnssManager gets the
    // application context instead, which lives as long as the app rather than this screen.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Settings and licence load before the first frame so every page starts from stored values.
    remember {
        // The remember block has no keys, so these four calls run once when AppShell first enters
        // composition, not on each recomposition. All three stores are loaded before GNSS starts.
        SettingsManager.load(context)
        AiSettingsManager.load(context)
        LicenseManager.load(context)
        GnssManager.start(context.applicationContext)
    }
    // Keyed on Unit, the licence sync runs once per entry into composition, in a coroutine after
    // the first composition. The blocking flags below may therefore flip after the pages are
    // already shown.
    LaunchedEffect(Unit) { LicenseManager.sync(context) }

    // rememberSaveable keeps the current page across activity recreation such as a rotation. The
    // lists below use plain remember and are read again from storage instead.
    val page = rememberSaveable { mutableStateOf(Page.MENU) }
    val gps = GnssManager.gpsData.collectAsState()
    val trialBlocked by LicenseManager.trialExpiredBlocking.collectAsState()
    val licenseBlocked by LicenseManager.licenseExpiredBlocking.collectAsState()

    // Each list is read from storage once per entry into composition. From then on these states
    // are the working copies, and every change replaces the whole list, which is what makes
    // Compose recompose.
    val waypoints = remember { mutableStateOf(WaypointStorage.load(context)) }
    val tracks = remember { mutableStateOf(TrackStorage.load(context)) }
    val polygons = remember { mutableStateOf(PolygonStorage.load(context)) }
    val projects = remember { mutableStateOf(ProjectStorage.load(context)) }
    val photos = remember { mutableStateOf(PhotoStorage.load(context)) }
    val annotationSets = remember { mutableStateOf(AnnotationStorage.load(context)) }
    // Null means no active project. The projects page sets it through the callback that also
    // stores it.
    val activeProjectId = remember { mutableStateOf(ActiveProjectPrefs.load(context)) }
    // The track chosen with "Ver ruta", centred by the map page.
    val focusTrackId = remember { mutableStateOf<Int?>(null) }
    // Points of the track TrackRecorder is building, collected here so the TRACKS page gets them
    // next to the saved tracks.
    val liveTrackPoints by TrackRecorder.points.collectAsState()
    // Null both when no project is active and when the stored id matches no project. MENU then
    // shows "ninguno".
    val activeProjectName = projects.value.firstOrNull { it.id == activeProjectId.value }?.name
    val toMenu = { page.value = Page.MENU }

    // System back returns to MENU from any other page.
    BackHandler(page.value != Page.MENU) { page.value = Page.MENU }
    RaldedorTheme {
        // While blocked, LicenseScreen replaces the whole Scaffold, so neither bar nor any page is
        // reachable. page keeps its value, and that page shows again once both flags are false.
        if (trialBlocked || licenseBlocked) {
            LicenseScreen()
        } else Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Raldedor GPS") },
                    actions = { TopAppBarGpsStatus(gps) }
                )
            },
            bottomBar = { NavigationBar { NavigationBarItems(page) } }
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // Only one page is composed at a time, so switching page discards the remembered
                // state of the page that was shown.
                when (page.value) {
                    Page.MENU -> MenuPage(page, gps.value, activeProjectName)
                    // MapPage gets focusTrackId itself, not its value, so it sees the track chosen
                    // through the TRACKS page's view callback.
                    Page.MAPA -> MapPage(gps.value, waypoints.value, tracks.value, polygons.value, focusTrackId)
                    Page.BRUJULA -> BrujulaPage(gps.value)
                    Page.RADAR -> RadarPage()
                    // The trailing lambda is the GPS page's second exit: it opens RADAR instead of
                    // MENU.
                    Page.GPS -> GpsPage(gps.value, toMenu) { page.value = Page.RADAR }
                    // Likewise, the route page's second exit opens TRACKS.
                    Page.RUTA -> RutaPage(gps.value, toMenu) { page.value = Page.TRACKS }
                    // Waypoints and polygons are handed over as states, so these pages replace the
                    // lists themselves. AppShell passes no save callback for them.
                    Page.WAYPOINTS -> WaypointsPage(gps.value, waypoints, projects.value, activeProjectId.value, toMenu)
                    Page.POLIGONO -> PolygonPage(gps.value, polygons, projects.value, activeProjectId.value, toMenu)
                    Page.TRACKS -> (TracksPageRestart(
                        gps.value, tracks.value, liveTrackPoints, activeProjectId.value, toMenu,
                        { t: Track ->
                            val i = tracks.value.indexOfFirst { it.id == t.id }
                            // Upsert by id. indexOfFirst gives -1 for a new track, which is
                            // appended; otherwise a copy of the list gets the track at that index.
                            // With tracks [1, 2], an edited track 2 gives [1, 2'] in the same
                            // order, and a new track 3 gives [1, 2, 3].
                            tracks.value = if (i < 0) tracks.value + t else tracks.value.toMutableList().also { it[i] = t }
                            // The state is saved after its value was replaced, so the new list is
                            // what gets written.
                            scope.launch { saveTracks(context, tracks) }
                        },
                        { t: Track -> focusTrackId.value = t.id; page.value = Page.MAPA },
                        { id: Int ->
                            tracks.value = tracks.value.filter { it.id != id }
                            // Every track with that id is removed. An unknown id leaves the list
                            // as it was, but it is still saved.
                            scope.launch { saveTracks(context, tracks) }
                        },
                        projects.value, tracksHelp as Function2<*, *, *>, TRACK_ACTIVITY_TYPES, 0, 0, 0
                    ) as @Composable () -> Unit)()
                    Page.PROYECTOS -> (ProjectsPageRestart(
                        gps.value, projects.value, waypoints.value, tracks.value, polygons.value, photos.value,
                        activeProjectId.value, toMenu,
                        { p: Project ->
                            val i = projects.value.indexOfFirst { it.id == p.id }
                            // Same upsert as for tracks, keyed on the project id.
                            projects.value = if (i < 0) projects.value + p else projects.value.toMutableList().also { it[i] = p }
                            scope.launch { saveProjects(context, projects) }
                        },
                        { id: Int? -> activeProjectId.value = id; saveActiveProject(context, activeProjectId) },
                        { id: Int ->
                            projects.value = projects.value.filter { it.id != id }
                            scope.launch { saveProjects(context, projects) }
                            // Its items stay, without a project: a later project may get the same id.
                            waypoints.value = waypoints.value.map { if (it.projectId == id) it.copy(projectId = null) else it }
                            tracks.value = tracks.value.map { if (it.projectId == id) it.copy(projectId = null) else it }
                            polygons.value = polygons.value.map { if (it.projectId == id) it.copy(projectId = null) else it }
                            photos.value = photos.value.map { if (it.projectId == id) it.copy(projectId = null) else it }
                            saveWaypoints(context, waypoints)
                            savePhotos(context, photos)
                            scope.launch { saveTracks(context, tracks); savePolygons(context, polygons) }
                            // Deleting the active project leaves no active project.
                            if (activeProjectId.value == id) { activeProjectId.value = null; saveActiveProject(context, activeProjectId) }
                        },
                        { p: Photo ->
                            val i = photos.value.indexOfFirst { it.id == p.id }
                            // Upsert by photo id, as for tracks. The image file is not touched
                            // here.
                            photos.value = if (i < 0) photos.value + p else photos.value.toMutableList().also { it[i] = p }
                            savePhotos(context, photos)
                        },
                        { id: Int ->
                            photos.value.firstOrNull { it.id == id }?.let { PhotoFileManager.file(context, it.fileName).delete() }
                            photos.value = photos.value.filter { it.id != id }
                            savePhotos(context, photos)
                            // The deleted photo's annotation sets go too, so no set is left
                            // pointing at a photo id that no longer exists.
                            annotationSets.value = annotationSets.value.filter { it.photoId != id }
                            saveAnnotationSets(context, annotationSets)
                        },
                        annotationSets.value, projectsHelp as Function2<*, *, *>,
                        { set: PhotoAnnotationSet ->
                            annotationSets.value = annotationSets.value.filter { it.photoId != set.photoId } + set
                            saveAnnotationSets(context, annotationSets)
                        },
                        0, 0, 0
                    ) as @Composable () -> Unit)()
                    // DATOS gets plain values only, so it can read the lists but has no way here
                    // to change them.
                    Page.DATOS -> DatosPage(waypoints.value, tracks.value, polygons.value, photos.value, projects.value, toMenu)
                    Page.CONFIGURACION -> ConfigPage(toMenu)
                }
            }
        }
    }
}

// Help slots of the pages that AppShell runs through their restart classes.
private val tracksHelp: @Composable () -> Unit = { HelpButton(HelpTexts.TRACKS) }
private val projectsHelp: @Composable () -> Unit = { HelpButton(HelpTexts.PROYECTOS) }

/** Activity kinds offered when a track starts (HelpTexts.TRACKS names them). */
val TRACK_ACTIVITY_TYPES = listOf("Caminata", "Vehículo", "Bicicleta", "Otra")

/** Title, help and, for pages reached from MENU, the way back. */
@Composable
fun PageHeader(title: String, help: String, onBack: (() -> Unit)?) {
    // Title on the left and help button on the right; SpaceBetween pushes them to the row's edges.
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        HelpButton(help)
    }
    // MenuPage passes null, so MENU is the only page drawn without a back button.
    if (onBack != null) {
        Spacer(Modifier.height(8.dp))
        Button(onClick = onBack) { Text("← Menú") }
    }
    Spacer(Modifier.height(12.dp))
}

// Entries of MENU: the pages it leads to, with their labels.
private val MENU_ENTRIES = listOf(
    Page.WAYPOINTS to "Waypoints",
    Page.TRACKS to "Tracks",
    Page.POLIGONO to "Polígono",
    Page.RUTA to "Ruta",
    Page.DATOS to "Datos y exportación",
    Page.PROYECTOS to "Proyectos",
    Page.GPS to "GPS / GNSS",
    Page.CONFIGURACION to "Configuración",
)

/**
 * MENU shows the GNSS status, its source and the active project at the top, then one full-width
 * button per MENU_ENTRIES pair. A tap writes the target into page, and AppShell's when then shows
 * that page.
 */
@Composable
fun MenuPage(page: MutableState<Page>, gps: GpsData, activeProjectName: String?) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PageHeader("MENÚ", HelpTexts.MENU, null)
        Text("Estado GNSS: ${gps.status}", fontWeight = FontWeight.Bold)
        Text("Fuente: ${gps.deviceName}", fontSize = 12.sp)
        Text("Proyecto activo: ${activeProjectName ?: "ninguno"}", fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        // Buttons follow the order of MENU_ENTRIES. MAPA, BRUJULA and RADAR have no entry here.
        MENU_ENTRIES.forEach { (target, label) ->
            OutlinedButton(onClick = { page.value = target }, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
    }
}
