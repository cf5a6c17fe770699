package com.raldedor.gps

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startReachesEveryPageThroughBottomBarAndMenu() {
        AppTestSupport.launch()
        compose.onNodeWithText("Raldedor GPS").assertIsDisplayed()
        compose.onNodeWithText("MENÚ").assertIsDisplayed()
        listOf("Mapa" to "MAPA", "Brújula" to "BRÚJULA", "Radar" to "RADAR").forEach { (tab, title) ->
            compose.onNodeWithText(tab).performClick()
            compose.onNodeWithText(title).assertExists()
        }
        listOf(
            "Waypoints" to "WAYPOINTS", "Tracks" to "TRACKS", "Polígono" to "ÁREA / POLÍGONO",
            "Ruta" to "RUTA", "Datos y exportación" to "DATOS", "Proyectos" to "PROYECTOS",
            "GPS / GNSS" to "GPS / GNSS", "Configuración" to "CONFIGURACIÓN",
        ).forEach { (entry, title) ->
            compose.onNodeWithText("Menú").performClick()
            compose.onNodeWithText(entry).performScrollTo().performClick()
            compose.onNodeWithText(title).assertExists()
        }
    }

    @Test
    fun expiredTrialShowsOnlyLicenceScreenEvenAfterBlankActivation() {
        AppTestSupport.app.getSharedPreferences("raldedor_gps_license", Context.MODE_PRIVATE).edit()
            .putLong("local_first_run_millis", System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000)
            .commit()
        AppTestSupport.launch()
        compose.onNodeWithText("Activar").assertIsDisplayed()
        compose.onNodeWithText("Menú").assertDoesNotExist()
        compose.onNodeWithText("Activar").performClick()
        compose.onNodeWithText("Ingresa el código de licencia que recibiste al comprar.").assertIsDisplayed()
        compose.onNodeWithText("Menú").assertDoesNotExist()
        compose.onNodeWithText("Mapa").assertDoesNotExist()
    }
}
