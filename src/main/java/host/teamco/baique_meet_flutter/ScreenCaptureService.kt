/*
 * Hosts a screen-sharing session as a foreground service that MainActivity starts with the user's
 * consent result. onCreate fetches the projection manager. onStartCommand reads the resultCode and
 * data extras, posts the sharing notification, and only then turns them into a MediaProjection,
 * stopping itself if that yields null. onDestroy releases whichever of the display, projection and
 * codec were set.
 */
package host.teamco.baique_meet_flutter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.IBinder

import io.flutter.embedding.engine.FlutterEngine

import java.nio.ByteBuffer
import java.util.ArrayList

import shared.Drawables
import shared.EngineHolder

class ScreenCaptureService : Service() {
    private var mediaCodec: MediaCodec? = null
    private val tag = "ScreenCaptureService"
    private lateinit var mediaProjectionManager: MediaProjectionManager
    private var mediaProjection: MediaProjection? = null
    private val channelId = "screen_capture_channel"
    private var virtualDisplay: VirtualDisplay? = null
    private val notificationId = 1

    private val mimeType = "video/avc"
    private val frameRate = 30
    private val iFrameInterval = 5
    private val bitRate = 6000000

    private val bufferList: MutableList<ByteBuffer?> = ArrayList<ByteBuffer?>()

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        mediaProjectionManager = getSystemService(
            MEDIA_PROJECTION_SERVICE
        ) as MediaProjectionManager
    }

    private val requestCode = 100

    private fun buildNotification(): Notification {
        val builder: Notification.Builder = Notification.Builder(this, channelId)
            .setContentTitle("")
            .setContentText("你的屏幕内容正在被共享")
            .setSmallIcon(Drawables.notificationIcon)
        return builder.build()
    }

    private fun createNotificationChannel() {
        val serviceChannel: NotificationChannel = NotificationChannel(
            channelId,
            "Screen Share Service Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(
            NotificationManager::class.java
        )
        manager.createNotificationChannel(serviceChannel)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
        // Each resource is released only if it exists, because onDestroy can follow a start that
        // never obtained a projection.
        if (virtualDisplay != null) {
            virtualDisplay!!.release()
        }
        if (mediaProjection != null) {
            mediaProjection!!.stop()
        }
        if (mediaCodec != null) {
            mediaCodec!!.stop()
            mediaCodec!!.release()
        }
    }

    /**
     * Read from EngineHolder when the service object is constructed, so the engine stored at that
     * moment is the one kept.
     */
    private val flutterEngine: FlutterEngine = EngineHolder.getEngine()
    private val channelName: String = EngineHolder.getChannelName()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When the system restarts this sticky service with a null intent, both values are null
        // and the block is skipped, so no notification or projection is set up.
        val resultCode = intent?.getIntExtra("resultCode", 0)
        val data = intent?.getParcelableExtra<Intent?>("data")
        if (resultCode != null && data != null) {
            //开启前台服务通知
            createNotificationChannel()
            // The channel must exist before this point, because buildNotification posts to
            // channelId.
            val notification: Notification = buildNotification()
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

            // Runs after startForeground, because the platform expects a media-projection
            // foreground service to be running when the consent token is redeemed.
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data)
            if (mediaProjection == null) {
                stopSelf()
            }
        }

        return START_STICKY
    }
}
