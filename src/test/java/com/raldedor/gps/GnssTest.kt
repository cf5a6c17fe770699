/*
 * Exercises the GNSS pipeline end to end under Robolectric: NMEA text is written into a shadow
 * Bluetooth socket, parsed by the receiver manager, merged by GnssManager and shown on the GPS,
 * radar and compass pages. Helpers pair a fake receiver on the manager's own adapter and fetch the
 * socket feeder before connecting, since every RFCOMM socket in a test shares that shadow. Tests
 * cover GGA, RMC and GSV parsing rules, switching between the receiver and the phone GPS,
 * sensor-driven heading, and a late-ending failed attempt that must leave a newer connection open.
 */
package com.raldedor.gps

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.LocationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.Semaphore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

// Mexico City from a receiver: 19.432608 N, 99.133209 W, DGPS fix, 9 satellites, 10 knots.
private const val GGA = "\$GPGGA,123519,1925.95648,N,09907.99254,W,2,09,0.9,2240.5,M,-9.0,M,,*5B"
/**
 * RMC adds speed and course: 10 knots × 1.852 = 18.52 km/h, shown as 18.5.
 */
private const val RMC = "\$GPRMC,123519,A,1925.95648,N,09907.99254,W,10.0,45.0,160325,,,D"

/**
 * Polls for up to ten seconds until some node carries the text, whole or as a substring.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** GarminGpsManager reads its adapter once per process; tests pair devices on that one. */
private fun receiverAdapter(): BluetoothAdapter = GarminGpsManager::class.java.getDeclaredField("adapter")
    .apply { isAccessible = true }.get(GarminGpsManager) as BluetoothAdapter

/**
 * Sets one bonded device with the name the GPS page lists and turns Bluetooth on, both on the
 * adapter the manager reads.
 */
private fun pairReceiver(): BluetoothDevice {
    val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    shadowOf(device).setName("Garmin GLO 2")
    shadowOf(receiverAdapter()).setBondedDevices(setOf(device))
    shadowOf(receiverAdapter()).setEnabled(true)
    return device
}

/** Robolectric gives every RFCOMM socket of a test the same shadow; its feeder is the receiver's output. */
private fun nmeaFeed(device: BluetoothDevice): PipedOutputStream =
    shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).inputStreamFeeder

/**
 * Each sentence gets the CR LF ending NMEA uses; flush pushes it through the pipe to the reader at
 * once.
 */
private fun PipedOutputStream.send(vararg lines: String) {
    lines.forEach { write("$it\r\n".toByteArray()) }
    flush()
}

@RunWith(RobolectricTestRunner::class)
class GnssTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The manager lives for the whole process, so each test ends by closing its connection.
     */
    @After fun disconnectReceiver() = GarminGpsManager.disconnect()

    /**
     * The feeder is fetched before connect, and the helper returns only once gpsData reports
     * connected, so sentences sent afterwards reach the reader.
     */
    private fun connectReceiver(): PipedOutputStream {
        val device = pairReceiver()
        val feed = nmeaFeed(device)
        GarminGpsManager.connect(device)
        compose.waitUntil(5000) { GarminGpsManager.gpsData.value.connected }
        return feed
    }

    @Test
    fun gpsPageConnectsPairedReceiverShowsItsNmeaAndSwitchesPhoneGpsOff() {
        AppTestSupport.launch()
        // With Bluetooth off the page first shows its disabled notice; pairing turns it on again
        // before the list is refreshed.
        shadowOf(receiverAdapter()).setEnabled(false)
        compose.onNodeWithText("GPS / GNSS").performScrollTo().performClick()
        compose.onNodeWithText("Bluetooth desactivado", substring = true).assertExists()
        val feed = nmeaFeed(pairReceiver())
        compose.onNodeWithText("Actualizar lista").performScrollTo().performClick()
        compose.onNodeWithText("Garmin GLO 2").assertExists()
        compose.onNodeWithText("Conectar").performScrollTo().performClick()
        compose.waitUntil(5000) { GarminGpsManager.gpsData.value.connected }
        // GGA supplies position, fix type 2 (DGPS), 9 satellites, HDOP 0.9 and altitude; RMC adds
        // speed.
        feed.send(GGA, RMC)
        compose.waitForText("Estado: GNSS FIX")
        listOf(
            "Fuente: Receptor externo", "Dispositivo: Garmin GLO 2", "Tipo de fix: DGPS (diferencial)",
            "Satélites en uso: 9", "HDOP: 0.9 (Ideal)", "Latitud: 19.432608°", "Longitud: -99.133209°",
            "Altitud: 2240.5 m", "Velocidad: 18.5 km/h", "● GPS",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        // A receiver fix stops the phone location provider; disconnecting below starts it again
        // and the source falls back to the phone.
        compose.waitUntil(10_000) { !AndroidLocationProvider.isActive() }

        compose.onNodeWithText("VER RADAR COMPLETO").performScrollTo().performClick()
        compose.onNodeWithText("RADAR").assertExists()
        compose.onNodeWithText("Menú").performClick()
        compose.onNodeWithText("GPS / GNSS").performScrollTo().performClick()
        compose.onNodeWithText("Desconectar").performScrollTo().performClick()
        compose.waitUntil(10_000) { AndroidLocationProvider.isActive() }
        compose.waitForText("Fuente: GPS del teléfono")
    }

    @Test
    fun radarPlotsSatellitesInViewByElevationAzimuthAndSnr() {
        AppTestSupport.launch()
        compose.onNodeWithText("Radar").performClick()
        compose.onNodeWithText("Satélites en vista: 0").assertExists()
        compose.onNodeWithText("No hay satélites en vista", substring = true).assertExists()
        // The GPS cycle announces five satellites over two messages, the second holding PRN 15
        // with an empty SNR; the GLONASS cycle has one, so six in view.
        connectReceiver().send(
            "\$GPGSV,2,1,05,12,90,000,45,05,00,090,15,07,45,180,30,09,30,270,22",
            "\$GPGSV,2,2,05,15,60,045,",
            "\$GLGSV,1,1,01,70,00,270,38",
        )
        compose.waitForText("Satélites en vista: 6")
        compose.onNodeWithText("PRN 12 · Elev 90° · Az 0° · SNR 45 dB").assertExists()
        compose.onNodeWithText("PRN 15 · Elev 60° · Az 45° · SNR — dB").assertExists()

        // Unclipped centres and sizes, in pixels: the plot may reach below the visible part.
        fun node(description: String) = compose.onNodeWithContentDescription(description).fetchSemanticsNode()
        // Centre of a node's bounds in root coordinates: its position plus half its size.
        fun centre(description: String) = node(description).let { it.positionInRoot + Offset(it.size.width / 2f, it.size.height / 2f) }
        fun near(expected: Offset, actual: Offset) {
            assertEquals(expected.x, actual.x, 1.5f)
            assertEquals(expected.y, actual.y, 1.5f)
        }
        // Checks below place elevation 90 at the centre and 0 on the outer ring, linear between,
        // with azimuth clockwise from up.
        val c = centre("Radar de satélites")
        near(c, centre("Satélite PRN 12")) // zenith
        // The horizon radius is measured from PRN 5 rather than fixed, so the checks do not depend
        // on the plot's size.
        val horizon = centre("Satélite PRN 5").x - c.x // elevation 0, azimuth 90: the ring's right end
        assertTrue(horizon > 50f)
        near(c + Offset(horizon, 0f), centre("Satélite PRN 5"))
        // Elevation 45 sits at half the radius; azimuth 180 points down, which is +y on screen.
        near(c + Offset(0f, horizon / 2), centre("Satélite PRN 7")) // elevation 45, azimuth 180
        near(c - Offset(horizon, 0f), centre("Satélite PRN 70")) // the GLONASS cycle, azimuth 270
        val sizes = listOf(12, 70, 5).map { node("Satélite PRN $it").size.width }
        // Dot size grows with SNR.
        assertTrue(sizes.toString(), sizes[0] > sizes[1] && sizes[1] > sizes[2]) // SNR 45 > 38 > 15
    }

    @Test
    fun compassShowsSensorHeadingSpeedInUnitSettingAndSatellites() {
        // Imperial units are stored before launch, so the compass shows speed in mph.
        AppTestSupport.app.getSharedPreferences("raldedor_gps_settings", Context.MODE_PRIVATE).edit()
            .putString("unit_system", "IMPERIAL").commit()
        val scenario = AppTestSupport.launch()
        // The rotation vector sensor is added on the activity's SensorManager, the one the compass
        // page uses.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        scenario.onActivity { shadowOf(it.getSystemService(SensorManager::class.java)).addSensor(sensor) }
        compose.onNodeWithText("Brújula").performClick()
        connectReceiver().send(GGA, RMC, "\$GPGSV,1,1,03,12,90,000,45,05,00,090,15,07,45,180,30")
        // A turn of -90° about the vertical axis points the phone east. Sent until the page, which
        // registers its listener once composed, shows it.
        val east = SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1L)
            .setValues(floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)).build()
        // The quaternion (0, 0, -sin 45°, cos 45°) is a -90° turn about the vertical axis; the
        // event is resent on every poll.
        compose.waitUntil(10_000) {
            scenario.onActivity { shadowOf(it.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(east) }
            compose.onAllNodes(hasText("90° E")).fetchSemanticsNodes().isNotEmpty()
        }
        // 9 satellites in use from GGA over 3 in view from the single GSV message.
        compose.waitForText("9 / 3")
        // 18.52 ÷ 1.609344 = 11.508, shown with one decimal.
        compose.onNodeWithText("11.5").assertExists() // 18.52 km/h in mph
        compose.onNodeWithText("mph").assertExists()
        compose.onNodeWithContentDescription("Satélite PRN 7").assertExists()
        compose.onNodeWithText("Menú").performClick()
        compose.waitForIdle()
        // Leaving the page must unregister its sensor listener.
        scenario.onActivity { assertTrue(shadowOf(it.getSystemService(SensorManager::class.java)).listeners.isEmpty()) }
    }

    @Test
    fun nmeaRulesThroughBluetoothSocketReachGnssManager() {
        AppTestSupport.launch()
        val feed = connectReceiver()
        val data = GarminGpsManager.gpsData
        // South and west give negative degrees: 3345.1234 S is -(33 + 45.1234 / 60) = -33.752057,
        // and 07030.5678 W is -70.509463.
        feed.send(
            "\$GNGGA,000001,3345.1234,S,07030.5678,W,1,08,1.4,545.4,M,46.9,M,,*47",
            "\$GNRMC,000001,A,3345.1234,S,07030.5678,W,10.0,270.0,010125,,,A",
        )
        compose.waitUntil(5000) { data.value.speedKmh != null }
        assertEquals(-33.752057, data.value.latitude!!, 1e-6)
        assertEquals(-70.509463, data.value.longitude!!, 1e-6)
        assertEquals(18.52, data.value.speedKmh!!, 1e-9)
        // The merged GnssManager state follows the receiver's and tags it as the external source.
        compose.waitUntil(5000) { GnssManager.gpsData.value.latitude == data.value.latitude }
        assertEquals(GpsSourceType.RECEPTOR_EXTERNO, GnssManager.gpsData.value.source)

        // Empty GGA fields keep the last values; an RMC with status V changes nothing.
        feed.send(
            "\$GNGGA,000002,,,,,0,,,,M,,M,,",
            "\$GNRMC,000003,V,1925.95648,N,09907.99254,W,50.0,90.0,010125,,,N",
            "\$GPGSV,2,1,05,12,90,000,45,05,00,090,15,07,45,180,30,09,30,270,22",
            "\$GLGSV,1,1,01,70,00,270,38",
        )
        // Only the complete GLONASS cycle is published while the GPS cycle waits for its part 2.
        compose.waitUntil(5000) { GnssManager.satellitesInView.value.map { it.prn } == listOf(70) }
        // Values are rounded to six decimals so the carried-over ones compare exactly; fix quality
        // 0 and the searching status come from the empty GGA, while the satellite count 8 is kept.
        val kept = data.value
        assertEquals(listOf(-33.752057, -70.509463, 545.4, 18.52, 270.0, 1.4), listOf(kept.latitude!!, kept.longitude!!, kept.altitude, kept.speedKmh, kept.bearing, kept.hdop).map { Math.round(it!! * 1e6) / 1e6 })
        assertEquals(8, kept.satellites)
        assertEquals(0, kept.fixQuality)
        assertEquals("Buscando satélites...", kept.status)

        // Part 2 completes the GPS cycle: five GPS satellites plus one GLONASS.
        feed.send("\$GPGSV,2,2,05,15,60,045,")
        compose.waitUntil(5000) { GnssManager.satellitesInView.value.size == 6 }
        // A new GPS cycle replaces only the GPS satellites.
        feed.send("\$GPGSV,1,1,02,12,88,010,44,05,02,092,17")
        // The new GPS cycle holds only 5 and 12, and GLONASS 70 stays.
        compose.waitUntil(5000) { GnssManager.satellitesInView.value.map { it.prn }.sorted() == listOf(5, 12, 70) }
    }

    @Test
    fun failedAttemptEndingAfterANewConnectLeavesTheNewConnectionOpen() {
        AppTestSupport.launch()
        val device = pairReceiver()
        // Reads the manager's private reader thread so the test can wait for the failed attempt to
        // end.
        fun readerThread() = GarminGpsManager::class.java.getDeclaredField("readerThread")
            .apply { isAccessible = true }.get(GarminGpsManager) as Thread
        // The first attempt fails (closed socket; Bluetooth off, so no fallback) and its thread waits in the callback.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close()
        shadowOf(receiverAdapter()).setEnabled(false)
        val gate = Semaphore(0)
        // On failure the callback blocks on the semaphore, keeping the failed attempt's thread
        // alive until release.
        GarminGpsManager.connect(device) { ok, _ -> if (!ok) gate.acquireUninterruptibly() }
        compose.waitUntil(5000) { GarminGpsManager.gpsData.value.status.startsWith("Error de conexión") }
        val failed = readerThread()
        shadowOf(receiverAdapter()).setEnabled(true)
        // Clears the shared shadow socket, so the next create call builds a new open one.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        val second = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        GarminGpsManager.connect(device)
        compose.waitUntil(5000) { GarminGpsManager.gpsData.value.connected }
        // The failed attempt now finishes after the new connection is up; the assertion checks
        // that its ending did not close the new socket.
        gate.release()
        failed.join(5000)
        assertTrue(second.isConnected)
    }
}

/** Its own class (so its own JVM): the phone GPS must first start without the location permission. */
@RunWith(RobolectricTestRunner::class)
class GnssPhoneTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun phoneGpsStatusesThenFixReachTopBarAndGpsPage() {
        AppTestSupport.app.getSharedPreferences("raldedor_gps_settings", Context.MODE_PRIVATE).edit()
            .putString("coordinate_format", "UTM").commit()
        // Clears process-wide state, then launches MainActivity directly; permissions are granted
        // only after the page has shown the missing-permission status.
        AppTestSupport.resetSingletons()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("GPS / GNSS").performScrollTo().performClick()
        compose.waitForText("Estado: Falta permiso de ubicación")
        fun gpsProvider(on: Boolean) = scenario.onActivity {
            shadowOf(it.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        }
        // With permission granted but the GPS provider off, the page reports the phone GPS as
        // switched off.
        gpsProvider(false)
        AppTestSupport.grantPermissions()
        compose.waitForText("Estado: GPS del teléfono desactivado")
        gpsProvider(true)
        compose.waitUntil(10_000) { AndroidLocationProvider.isActive() }
        scenario.onActivity {
            // Three GPS satellites, two of them used in the fix, so the page shows 2 in use.
            val sats = GnssStatus.Builder()
            listOf(true, true, false).forEachIndexed { i, used ->
                sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 40f, 45f, 90f, true, true, used, false, 0f, false, 0f)
            }
            shadowOf(it.getSystemService(LocationManager::class.java)).simulateGnssStatus(sats.build())
        }
        // 10 m/s × 3.6 = 36.0 km/h, and accuracy 4 m becomes the ± 4.0 m line.
        feedPhoneFix(19.432608, -99.133209, altitude = 2240.0, speedMs = 10f, accuracy = 4f)
        compose.waitForText("Estado: GNSS FIX")
        // The UTM format stored before launch yields the zone 14N note and the easting line.
        listOf(
            "● GPS", "Fuente: GPS del teléfono", "Tipo de fix: GPS autónomo", "Satélites en uso: 2", "Zona 14N",
            "Altitud: 2240.0 m", "Velocidad: 36.0 km/h", "Precisión: ± 4.0 m",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Este (X): ", substring = true).assertExists()
    }
}
