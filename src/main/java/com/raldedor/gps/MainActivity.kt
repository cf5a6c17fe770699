/*
 * Entry activity that sets the osmdroid user agent, asks for any missing Bluetooth, location,
 * camera and (on Android 13+) notification permissions, tries to start the GNSS foreground service
 * and then shows AppShell with Compose. The service start is attempted twice: once right away, for
 * when fine location was already granted, and again in the permission result callback. That second
 * attempt lets a grant made in the dialog start the service without relaunching the activity.
 */
package com.raldedor.gps

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer so it exists before the activity starts. The callback
     * ignores which permissions were granted and only rechecks fine location through
     * startGnssServiceIfPermitted.
     */
    private val permissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        startGnssServiceIfPermitted()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Configura osmdroid con el user agent del paquete
        Configuration.getInstance().userAgentValue = packageName

        // Pide los permisos que falten y arranca el servicio GNSS si ya
        // hay permiso de ubicación.
        requestBluetoothPermissions()
        startGnssServiceIfPermitted()

        setContent {
            AppShell()
        }
    }

    /**
     * Starts the service only when ACCESS_FINE_LOCATION is granted and otherwise does nothing, so
     * a denied request leaves the service stopped.
     */
    private fun startGnssServiceIfPermitted() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val intent = Intent(this, GnssForegroundService::class.java)
            ContextCompat.startForegroundService(this, intent)
        }
    }

    private fun requestBluetoothPermissions() {
        val perms = buildList {
            // From Android 12, Bluetooth access uses the scan and connect runtime permissions;
            // older versions use the legacy BLUETOOTH and BLUETOOTH_ADMIN pair.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                add(Manifest.permission.BLUETOOTH)
                add(Manifest.permission.BLUETOOTH_ADMIN)
            }
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.CAMERA)
            // Android 13+ requiere permiso explícito para mostrar
            // notificaciones
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

        if (perms.isNotEmpty()) {
            permissionsLauncher.launch(perms.toTypedArray())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
