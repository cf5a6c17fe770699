package com.raldedor.gps

import android.Manifest
import android.app.Application
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app's singletons and permissions before MainActivity starts. */
object AppTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The singletons load their preferences once per process; each test starts them anew. */
    fun resetSingletons() {
        listOf(LicenseManager::class.java, SettingsManager::class.java, AiSettingsManager::class.java).forEach {
            it.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        }
    }

    fun grantPermissions() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /** Opens the app as a user does, with its permissions already granted. */
    fun launch(): ActivityScenario<MainActivity> {
        resetSingletons()
        grantPermissions()
        return ActivityScenario.launch(MainActivity::class.java)
    }
}
