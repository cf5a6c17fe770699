/*
 * Drives MainActivity under Robolectric through its start paths: the permission request that leads
 * to the GNSS foreground service, navigation to every page, and the licence gates that hide the
 * app. The rule starts no activity itself. ActivityScenario or AppTestSupport.launch starts it in
 * each test, and the rule then finds Compose nodes by their text. Licence state is written to the
 * app's shared preferences before launch, and AppTestSupport.launch resets the singletons so that
 * they read it again.
 */
package com.raldedor.gps

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * An empty compose rule launches nothing; it attaches to whichever activity the test starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startAsksMissingPermissionsThenStartsGnssServiceWithOngoingNotification() {
        AppTestSupport.resetSingletons()
        // Launched directly, with no permissions granted, so no service must start yet.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        assertNull(shadowOf(AppTestSupport.app).nextStartedService)
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
            // Permissions are granted before the result callback, so checks made from inside it
            // find them granted.
            AppTestSupport.grantPermissions()
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
        }
        // The GNSS service start is expected only after the permission result.
        val started = shadowOf(AppTestSupport.app).nextStartedService
        assertEquals(GnssForegroundService::class.java.name, started.component?.className)
        // Robolectric does not run a started service on its own, so the test builds one from the
        // same intent and runs create and startCommand.
        val service = Robolectric.buildService(GnssForegroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        // An ongoing notification is one the user cannot swipe away while the foreground service
        // runs.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun startReachesEveryPageThroughBottomBarAndMenu() {
        AppTestSupport.launch()
        compose.onNodeWithText("Raldedor GPS").assertIsDisplayed()
        compose.onNodeWithText("MENÚ").assertIsDisplayed()
        // Bottom-bar tabs: after each click, the page title for that tab must exist.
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
            // The menu is opened again for each entry, and performScrollTo brings entries below
            // the visible area into view before the click.
            compose.onNodeWithText(entry).performScrollTo().performClick()
            compose.onNodeWithText(title).assertExists()
        }
    }

    @Test
    fun expiredTrialShowsOnlyLicenceScreenEvenAfterBlankActivation() {
        // Moves the first-run time back by 11 days, which is 11 × 24 × 60 × 60 × 1000 = 950400000
        // ms; the test expects this to be past the trial.
        AppTestSupport.app.getSharedPreferences("raldedor_gps_license", Context.MODE_PRIVATE).edit()
            .putLong("local_first_run_millis", System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000)
            .commit()
        AppTestSupport.launch()
        compose.onNodeWithText("Activar").assertIsDisplayed()
        compose.onNodeWithText("Menú").assertDoesNotExist()
        // Pressing Activar with no code entered only shows the activation prompt; the menu and the
        // bottom bar stay absent.
        compose.onNodeWithText("Activar").performClick()
        compose.onNodeWithText("Ingresa el código de licencia que recibiste al comprar.").assertIsDisplayed()
        compose.onNodeWithText("Menú").assertDoesNotExist()
        compose.onNodeWithText("Mapa").assertDoesNotExist()
    }

    @Test
    fun expiredLicenceOffersRenewalAtItsAddress() {
        // A stored code and expiry with the blocking flag set; the message must show the stored
        // expiry.
        AppTestSupport.app.getSharedPreferences("raldedor_gps_license", Context.MODE_PRIVATE).edit()
            .putString("license_code", "RAL-123").putString("license_expires_at", "2026-01-31")
            .putBoolean("license_expired_blocking", true).commit()
        val scenario = AppTestSupport.launch()
        compose.onNodeWithText("Tu licencia venció el 2026-01-31. Renuévala para seguir usando la app.").assertIsDisplayed()
        compose.onNodeWithText("Menú").assertDoesNotExist()
        compose.onNodeWithText("Renovar licencia").performScrollTo().performClick()
        scenario.onActivity {
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // The renewal must open a VIEW intent whose data is exactly LicenseManager.renewalUrl
            // for the stored code.
            assertEquals(LicenseManager.renewalUrl("RAL-123"), opened.dataString)
        }
    }
}
