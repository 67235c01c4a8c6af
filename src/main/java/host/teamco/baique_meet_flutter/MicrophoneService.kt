package host.teamco.baique_meet_flutter

import A.m_2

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

import androidx.core.content.ContextCompat

class MicrophoneService : Service() {
    private val channelId = "mic_service_channel"
    private val notificationId = 1004
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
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

    private fun requestAudioPermission() {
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

        val notification: Notification = m_2(this, channelId)
            .e("麦克风权限请求中")
            .d("应用正在请求麦克风权限")
            .i(android.R.drawable.ic_btn_speak_now)
            .h(-1)
            .g(true)
            .a()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(notificationId, notification);
        }

        requestAudioPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
    }

    companion object
}
