package host.teamco.baique_meet_flutter

import H3.i_2
import H3.j_2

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

import io.flutter.embedding.engine.FlutterEngine

import shared.EngineHolder

import w3.e_2

class MainActivity : e_2() {
    lateinit var mediaProjectionManager: MediaProjectionManager
    lateinit var captureDisplayResult: j_2.d_2
    lateinit var serviceIntent: Intent

    override fun p(flutterEngine: FlutterEngine) {
        super.p(flutterEngine)
        EngineHolder.setEngine(flutterEngine)
        val channelName: String = EngineHolder.getChannelName()
        j_2(flutterEngine.l().k(), channelName).e { call: i_2, result: j_2.d_2 ->
            this.handleMethodCall(
                call,
                result
            )
        }
    }

    private fun handleMethodCall(call: i_2, result: j_2.d_2) {
        if (call.a == "toggleMobileScreen") {
            startScreenCapture(result);
        } else if (call.a == "closeMobileScreen") {
            stopScreenCapture(result)
        } else if (call.a == "toggleSpeakerPhoneFromear") {
            setSpeakerphone(result, "out");
        } else if (call.a == "toggleSpeakerPhoneFromout") {
            setSpeakerphone(result, "");
        } else if (call.a == "checkPowerManager") {
            checkBatteryOptimization(result)
        } else if (call.a == "startMicBackground") {
            startMicService()
            result.success(true)
        } else if (call.a == "stopMicBackground") {
            stopService(Intent(this, MicrophoneService::class.java))
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    private fun checkBatteryOptimization(result: j_2.d_2) {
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

    private fun startScreenCapture(result: j_2.d_2) {
    this.captureDisplayResult = result;
    mediaProjectionManager =
        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager;
    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 100);
    }

    private fun setSpeakerphone(result: j_2.d_2, mode: String) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.isSpeakerphoneOn = mode == "out";
        result.success(null);
    }

    private fun stopScreenCapture(result: j_2.d_2) {
        try {
            val serviceIntent = Intent(this, ScreenCaptureService::class.java);
            stopService(serviceIntent);

            val manager = getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager;
            manager.cancel(1);
            result.success(0);
        } catch (e: java.lang.Exception) {
            val msg = "";
            result.error("-1", msg, e.message);
        }
    }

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

    companion object
}
