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

/**
 * Feeds a phone fix to the LocationManager that AndroidLocationProvider listens to (GnssManager
 * starts it once per process, with the context of the first activity).
 */
fun feedPhoneFix(lat: Double, lon: Double, altitude: Double = 2240.0, speedMs: Float = 1f, accuracy: Float = 4f) {
    val lm = AndroidLocationProvider::class.java.getDeclaredField("locationManager")
        .apply { isAccessible = true }.get(AndroidLocationProvider) as android.location.LocationManager
    val loc = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; this.altitude = altitude; speed = speedMs; this.accuracy = accuracy
        time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(lm).simulateLocation(loc)
}

/** Robolectric clock (elapsed ms) of the last fix fed in this JVM; the clock restarts with each test. */
private var lastPhoneFixElapsed = -1000L

/**
 * feedPhoneFix for fixes in a row, also across the tests of a class: Robolectric holds the
 * provider's 1 s minimum interval against the last fix it delivered, so its clock moves on first.
 */
fun feedNextPhoneFix(lat: Double, lon: Double) {
    val wait = lastPhoneFixElapsed + 1000 - android.os.SystemClock.elapsedRealtime()
    if (wait > 0) org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(wait))
    feedPhoneFix(lat, lon)
    lastPhoneFixElapsed = android.os.SystemClock.elapsedRealtime()
}
