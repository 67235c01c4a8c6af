/*
 * Bridges a Flutter UI to Android audio, power and capture features over one method channel whose
 * engine and name are shared through EngineHolder. Each Dart call lands in handleMethodCall, which
 * picks a helper by method name and replies through the channel result. Screen capture takes two
 * steps: startScreenCapture keeps the pending result and opens the system consent screen, then
 * onActivityResult answers it and starts ScreenCaptureService with the grant. The microphone path
 * is split the same way, because startMicService may first request RECORD_AUDIO and
 * onRequestPermissionsResult calls it again once the user answers.
 */
package host.teamco.baique_meet_flutter

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import shared.EngineHolder

class MainActivity : FlutterActivity() {
    lateinit var mediaProjectionManager: MediaProjectionManager
    /**
     * Pending reply for the latest toggleMobileScreen call; each new call overwrites it, and
     * onActivityResult answers it after the consent screen closes.
     */
    lateinit var captureDisplayResult: MethodChannel.Result
    lateinit var serviceIntent: Intent

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The engine is stored before the channel is built, so ScreenCaptureService can later read
        // the same engine and channel name from EngineHolder.
        EngineHolder.setEngine(flutterEngine)
        val channelName: String = EngineHolder.getChannelName()
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            this.handleMethodCall(
                call,
                result
            )
        }
    }

    /**
     * Matches exact method names; any other name gets notImplemented, so the Dart side receives an
     * error instead of waiting for a reply.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "toggleMobileScreen") {
            startScreenCapture(result);
        } else if (call.method == "closeMobileScreen") {
            stopScreenCapture(result)
        } else if (call.method == "toggleSpeakerPhoneFromear") {
            // The ear variant passes "out", which turns the speaker on; the out variant passes an
            // empty string, which turns it off.
            setSpeakerphone(result, "out");
        } else if (call.method == "toggleSpeakerPhoneFromout") {
            setSpeakerphone(result, "");
        } else if (call.method == "checkPowerManager") {
            checkBatteryOptimization(result)
        } else if (call.method == "startMicBackground") {
            // Replies true at once; if permission is still missing, the service starts later from
            // onRequestPermissionsResult.
            startMicService()
            result.success(true)
        } else if (call.method == "stopMicBackground") {
            stopService(Intent(this, MicrophoneService::class.java))
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Answers 1 when the app is already exempt from battery optimization. Otherwise it opens the
     * system prompt for this package and answers 0 at once, without waiting for the user's choice.
     */
    private fun checkBatteryOptimization(result: MethodChannel.Result) {
        val pm: PowerManager = this.getContext().getSystemService(POWER_SERVICE) as PowerManager

        if (pm.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
            // 已加入白名单
            result.success(1);
        } else {
            // 请求忽略电池优化（跳转系统设置页）
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            );
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            getContext().startActivity(intent);
            result.success(0);
        }
    }

    /**
     * The result is not answered here, because the user's decision arrives later in
     * onActivityResult under request code 100.
     */
    private fun startScreenCapture(result: MethodChannel.Result) {
    this.captureDisplayResult = result;
    mediaProjectionManager =
        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager;
    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 100);
    }

    private fun setSpeakerphone(result: MethodChannel.Result, mode: String) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.isSpeakerphoneOn = mode == "out";
        result.success(null);
    }

    private fun stopScreenCapture(result: MethodChannel.Result) {
        try {
            val serviceIntent = Intent(this, ScreenCaptureService::class.java);
            stopService(serviceIntent);

            val manager = getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager;
            // Id 1 is the notificationId that ScreenCaptureService uses, so the capture
            // notification is cleared along with the service.
            manager.cancel(1);
            result.success(0);
        } catch (e: java.lang.Exception) {
            result.error("-1", "", e.message);
        }
    }

    /**
     * Starts MicrophoneService only when RECORD_AUDIO is held; otherwise it requests the
     * permission under code 1 and returns.
     */
    private fun startMicService() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1);
            return;
        }
        val intent = Intent(this, MicrophoneService::class.java);
        startForegroundService(intent);
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == RESULT_OK && data != null) {
                // The consent result code and data intent travel as extras, and
                // ScreenCaptureService turns them into a MediaProjection.
                serviceIntent = Intent(this, ScreenCaptureService::class.java);
                serviceIntent.putExtra("resultCode", resultCode);
                serviceIntent.putExtra("data", data);
                startForegroundService(serviceIntent);
                captureDisplayResult.success(1);
            } else {
                captureDisplayResult.error("-1", "", "");
                Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request in startMicService. A grant calls that method again, and it
        // now passes the check; an empty grantResults array counts as a denial.
        if (requestCode == 1) {
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "麦克风权限已授予", Toast.LENGTH_SHORT).show();
                startMicService();
            } else {
                Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT
                ).show();
            }
        }
    }
}
