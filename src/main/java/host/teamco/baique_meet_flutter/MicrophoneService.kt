/*
 * Runs a started, unbound foreground service that shows a low-importance ongoing notification
 * while the app uses the microphone in the background. All setup happens in onCreate: it registers
 * the channel, posts the notification through startForeground, and only then checks and logs the
 * permission.
 */
package host.teamco.baique_meet_flutter

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class MicrophoneService : Service() {
    private val channelId = "mic_service_channel"
    /**
     * Differs from ScreenCaptureService's id 1, so both notifications can be shown at the same
     * time.
     */
    private val notificationId = 1004
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Calling startForeground from onCreate meets the deadline the platform sets for services
        // launched with startForegroundService.
        startForegroundNotification()
    }

    private fun createNotificationChannel() {
        val channel: NotificationChannel = NotificationChannel(
            channelId,
            "", NotificationManager.IMPORTANCE_LOW
        )
        channel.setDescription("后台麦克风服务运行中")

        val manager: NotificationManager? = getSystemService(
            NotificationManager::class.java
        )
        manager?.createNotificationChannel(channel)
    }

    /**
     * Only logs the outcome; a missing permission does not stop the service.
     */
    private fun checkAudioPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w("MicrophoneService", "RECORD_AUDIO not granted: MainActivity asks for it")
        } else {
            Log.d("MicrophoneService", "");
        }
    }

    private fun startForegroundNotification() {
        createNotificationChannel()

        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("麦克风权限请求中")
            .setContentText("应用正在请求麦克风权限")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

        // The overload that takes a foreground service type exists from Android Q onward, so older
        // versions use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(notificationId, notification);
        }

        checkAudioPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true also removes the notification.
        stopForeground(true)
    }
}
