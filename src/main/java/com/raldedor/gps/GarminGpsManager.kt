/*
 * Keeps one Bluetooth serial link to a GNSS receiver, reads NMEA sentences from it on a background
 * thread and publishes the parsed position and satellite list as StateFlows. connect() first tears
 * down any previous link through disconnect(). A worker thread then opens an RFCOMM socket,
 * retries through a reflective channel-1 socket if that fails, and feeds each line to parseNmea.
 * GGA and RMC sentences are merged into the current GpsData, keeping the old value wherever a
 * field is empty or unparsable. GSV pages are collected per talker and published once the last
 * page arrives. socket, readerThread and connectedAddress are written both by the caller and by
 * the worker thread.
 */
package com.raldedor.gps

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GarminGpsManager {
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val _gpsData = MutableStateFlow(GpsData())
    val gpsData: StateFlow<GpsData> = _gpsData.asStateFlow()
    /**
     * This is the Serial Port Profile service UUID that createRfcommSocketToServiceRecord looks up
     * on the device.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private var socket: BluetoothSocket? = null
    private var readerThread: Thread? = null
    private var connectedAddress: String? = null

    // Variables para acumular datos de GSV (vienen en uno o más mensajes consecutivos)
    private val _satellitesInView = MutableStateFlow<List<SatelliteInfo>>(emptyList())
    val satellitesInView: StateFlow<List<SatelliteInfo>> = _satellitesInView.asStateFlow()
    /**
     * Both maps are keyed by talker id, such as "GP" or "GL". gsvInProgress holds the pages of the
     * cycle being received, and gsvComplete holds each talker's last finished list, so
     * satellitesInView combines every constellation seen.
     */
    private val gsvInProgress = ConcurrentHashMap<String, MutableList<SatelliteInfo>>()
    private val gsvComplete = ConcurrentHashMap<String, List<SatelliteInfo>>()

    @SuppressLint("MissingPermission")
    fun getPairedDevices(): List<BluetoothDevice> {
        // Devices with a null name sort as an empty string, so they come first. Any exception,
        // such as a SecurityException when the Bluetooth permission is missing, yields an empty
        // list.
        return try {
            adapter?.bondedDevices
                ?.toList()
                ?.sortedBy { (it.name ?: "").orEmpty() }
                ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun isBluetoothEnabled(): Boolean {
        return try {
            adapter?.isEnabled == true
        } catch (_: Exception) {
            false
        }
    }

    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice, result: (Boolean, String) -> Unit = { _, _ -> }) {
        // The early return applies only to a live link to the same address. Any other existing
        // link is dropped below.
        if (socket?.isConnected == true && connectedAddress == device.address) {
            result(true, "Ya está conectado")
            return
        }

        // This interrupts the old worker and closes its socket. The old worker's finally block
        // then leaves the new fields alone, because socket no longer matches its own nextSocket.
        disconnect()
        val deviceName = device.name ?: "Garmin GLO 2"
        _gpsData.value = GpsData(connected = false, deviceName = deviceName, status = "Conectando...")

        // The result callback runs on this worker thread, not on the caller's thread.
        readerThread = thread(name = "Raldedor-GLO2", start = true) {
            var nextSocket: BluetoothSocket? = null
            try {
                adapter?.cancelDiscovery()

                nextSocket = try {
                    device.createRfcommSocketToServiceRecord(sppUuid)
                } catch (_: Exception) {
                    null
                }

                if (nextSocket == null) {
                    throw Exception("No se pudo crear el socket Bluetooth")
                }

                // The socket is published before the blocking connect(), so that disconnect() can
                // close it and abort the attempt.
                socket = nextSocket

                try {
                    nextSocket.connect()
                } catch (e: Exception) {
                    try {
                        nextSocket.close()
                    } catch (_: Exception) {
                    }
                    // disconnect() closed the socket to abort this attempt, so no fallback.
                    if (Thread.currentThread().isInterrupted) throw e

                    // The reflective createRfcommSocket(1) targets channel 1 directly without a
                    // service lookup. If this also fails, the outer catch reports the error.
                    val fallbackMethod = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    nextSocket = fallbackMethod.invoke(device, 1) as BluetoothSocket
                    socket = nextSocket
                    nextSocket.connect()
                }

                // connectedAddress is set only after a successful connect, so the
                // already-connected check in connect() only matches a live link.
                connectedAddress = device.address

                // Limpiar satélites anteriores
                gsvInProgress.clear()
                gsvComplete.clear()
                _satellitesInView.value = emptyList()

                _gpsData.value = GpsData(connected = true, deviceName = deviceName, status = "Conectado. Esperando GNSS...")
                result(true, "Conectado correctamente")

                val reader = BufferedReader(InputStreamReader(nextSocket.inputStream))
                // The loop ends on interrupt, on loss of connection, or at end of stream, when
                // readLine returns null. An interrupt alone does not unblock readLine; closing the
                // socket in disconnect() does, by making the read throw.
                while (!Thread.currentThread().isInterrupted && nextSocket.isConnected) {
                    val line = reader.readLine() ?: break
                    parseNmea(line)
                }
            } catch (e: Exception) {
                // After disconnect() the thread is interrupted, so failures are swallowed and the
                // "GPS desconectado" status set there is kept.
                if (!Thread.currentThread().isInterrupted) {
                    _gpsData.value = _gpsData.value.copy(
                        connected = false,
                        status = "Error de conexión: ${e.message ?: "fallo"}"
                    )
                    result(false, e.message ?: "Error de conexión")
                }
            } finally {
                try {
                    nextSocket?.close()
                } catch (_: Exception) {
                }
                // A newer connect() may own the shared fields by now; only this attempt's are cleared.
                if (socket === nextSocket) {
                    socket = null
                    connectedAddress = null
                }
            }
        }
    }

    /**
     * The interrupt comes before the close, so when the close makes the worker's connect or read
     * throw, the worker already sees isInterrupted and reports no error.
     */
    fun disconnect() {
        try {
            readerThread?.interrupt()
        } catch (_: Exception) {
        }
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
        readerThread = null
        connectedAddress = null
        gsvInProgress.clear()
        gsvComplete.clear()
        _satellitesInView.value = emptyList()
        _gpsData.value = GpsData(connected = false, status = "GPS desconectado")
    }

    private fun parseNmea(line: String) {
        try {
            // Everything from '*' on, the checksum, is dropped. Matching on the suffix lets any
            // talker prefix, such as GP, GN or GL, share one parser. Any exception thrown while
            // parsing discards only that line.
            val clean = line.trim().substringBefore("*")
            val parts = clean.split(",")
            if (parts.isEmpty()) return

            when {
                parts[0].endsWith("GGA") -> parseGga(parts)
                parts[0].endsWith("RMC") -> parseRmc(parts)
                parts[0].endsWith("GSV") -> parseGsv(parts)
            }
        } catch (_: Exception) {
        }
    }

    private fun parseGsv(p: List<String>) {
        // Formato: $XXGSV,totalMensajes,numMensaje,totalSat,sat1,elev,azim,snr,sat2...
        // Ejemplo: $GPGSV,3,1,11,03,03,111,00,04,15,270,00,...
        if (p.size < 4) return
        // For example, "$GLGSV" gives "GL".
        val talker = p[0].removePrefix("$").take(2)

        val totalMessages = p[1].toIntOrNull() ?: return
        val messageNumber = p[2].toIntOrNull() ?: return

        // El primer mensaje reinicia la lista
        if (messageNumber == 1) {
            // Page 1 always starts a fresh list. If page 1 is missed, getOrPut below appends the
            // later pages to the previous cycle's list.
            gsvInProgress[talker] = mutableListOf()
        }

        var current = gsvInProgress.getOrPut(talker) { mutableListOf() }

        var i = 4
        // Each satellite takes four fields, starting at index 4, and a block is read only when all
        // four indices exist. For example, 20 parts give i = 4, 8, 12 and 16, which is four
        // satellites; a trailing partial block is skipped. An empty SNR field becomes null.
        while (i + 3 < p.size) {
            val prn = p[i].toIntOrNull()
            if (prn != null) {
                val elevation = p.getOrNull(i+1)?.toIntOrNull()
                val azimuth = p.getOrNull(i+2)?.toIntOrNull()
                val snr = p.getOrNull(i+3)?.toIntOrNull()
                current.add(SatelliteInfo(prn, elevation, azimuth, snr))
            }
            i += 4
        }

        // Cuando todos los mensajes llegaron, consolidamos
        if (messageNumber >= totalMessages) {
            gsvComplete[talker] = current.toList()
            _satellitesInView.value = gsvComplete.values.flatten()
        }
    }

    private fun parseGga(p: List<String>) {
        // The fields are: 2/3 latitude and hemisphere, 4/5 longitude and hemisphere, 6 fix
        // quality, 7 satellites, 8 HDOP and 9 altitude. A quality of 0 or an unparsable value sets
        // the searching status.
        if (p.size < 10) return
        val lat = coordinate(p[2], p[3])
        val lon = coordinate(p[4], p[5])
        val quality = p[6].toIntOrNull() ?: 0
        val satellites = p[7].toIntOrNull()
        val hdop = p[8].toDoubleOrNull()
        val altitude = p[9].toDoubleOrNull()
        _gpsData.value = _gpsData.value.copy(
            latitude = lat ?: _gpsData.value.latitude,
            longitude = lon ?: _gpsData.value.longitude,
            altitude = altitude ?: _gpsData.value.altitude,
            satellites = satellites ?: _gpsData.value.satellites,
            hdop = hdop ?: _gpsData.value.hdop,
            fixQuality = quality,
            status = if (quality > 0) "GNSS FIX" else "Buscando satélites..."
        )
    }

    private fun parseRmc(p: List<String>) {
        if (p.size < 9) return
        // Only sentences whose status field is "A" are used; any other value is ignored entirely.
        // Speed is converted from knots to km/h, so 10 knots becomes 18.52.
        if (p[2] != "A") return
        val lat = coordinate(p[3], p[4])
        val lon = coordinate(p[5], p[6])
        val knots = p[7].toDoubleOrNull()
        val bearing = p[8].toDoubleOrNull()
        val kmh = knots?.times(1.852)
        _gpsData.value = _gpsData.value.copy(
            latitude = lat ?: _gpsData.value.latitude,
            longitude = lon ?: _gpsData.value.longitude,
            speedKmh = kmh ?: _gpsData.value.speedKmh,
            bearing = bearing ?: _gpsData.value.bearing,
            status = "GNSS FIX"
        )
    }

    // Convierte el formato NMEA (g)ggmm.mmmm a grados decimales
    private fun coordinate(value: String, direction: String): Double? {
        if (value.isBlank()) return null
        val raw = value.toDoubleOrNull() ?: return null
        // The integer hundreds are degrees and the rest are minutes. For example, "4124.8963"
        // gives 41 degrees plus 24.8963/60, which is 41.414938, and with "S" it becomes
        // -41.414938. Likewise "00210.5" gives 2 plus 10.5/60, which is 2.175.
        val degrees = (raw / 100).toInt()
        val minutes = raw - (degrees * 100)
        val result = degrees + minutes / 60.0
        return if (direction == "S" || direction == "W") -result else result
    }
}
