package com.raldedor.gps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * Servicio de primer plano que, con una notificación persistente y un wake lock
 * parcial, mantiene activo el proceso de la app mientras el GNSS de la
 * Garmin GLO 2 está en uso, aunque la pantalla esté apagada.
 * GarminGpsManager (objeto singleton en el mismo proceso) sigue leyendo el
 * socket Bluetooth mientras tanto.
 */
class GnssForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID      = "raldedor_gnss_channel"
        private const val NOTIFICATION_ID = 1001
    }

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val notification = buildNotification()
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            // Runs only after startForeground succeeds. If it throws, no lock is taken.
            acquireWakeLock()
        } catch (_: Exception) {
            // Si falla, detenemos el servicio silenciosamente para no crashear.
            stopSelf()
            // After a failure the system does not restart the service.
            return START_NOT_STICKY
        }
        // START_STICKY: Android reinicia el servicio si el proceso es eliminado
        // por el sistema.
        return START_STICKY
    }

    override fun onDestroy() {
        // The lock has no timeout, so it is held until the service is destroyed.
        releaseWakeLock()
        super.onDestroy()
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Raldedor GPS — GNSS activo",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Mantiene la conexión GNSS activa aunque la pantalla esté apagada."
        }
        // Creating a channel that already exists with the same ID has no effect, so each onCreate
        // can call this.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // If the app has no launch intent, the notification opens nothing when tapped.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Raldedor GPS")
            .setContentText("GNSS activo en segundo plano — toca para volver a la app")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun acquireWakeLock() {
        // Repeated onStartCommand calls do not stack wake locks.
        if (wakeLock?.isHeld == true) return
        @Suppress("DEPRECATION")
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RaldedorGPS:GnssWakeLock")
            lock.acquire()
            wakeLock = lock
        } catch (_: Exception) {
            // Si falla, no crashear.
        }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) { }
        wakeLock = null
    }
}
