/*
 * Tests each channel method and both services of the app under Robolectric. Each test builds its
 * own MainActivity before any call, and calls go through the engine that EngineHolder keeps. The
 * messenger runs the handler synchronously, so a Replies object already holds any answer given
 * during the call. An answer given later, such as one given after the consent result, is added to
 * the same object. The tests then check the replies together with the started activities and
 * services, the toasts and the notifications recorded by the shadows.
 */
package host.teamco.baique_meet_flutter

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import shared.Drawables
import shared.EngineHolder

// The Dart side's part: a call on the app's channel and the replies that it gets.
class Replies : ArrayList<String>(), MethodChannel.Result {
    /**
     * Each reply is stored as text so that a test can compare the whole list: success(1) becomes
     * "success 1", and success(null) becomes "success null".
     */
    override fun success(result: Any?) { add("success $result") }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { add("error $errorCode") }
    override fun notImplemented() { add("not implemented") }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)

    private fun send(method: String) =
        Replies().also { EngineHolder.getEngine().dartExecutor.binaryMessenger.send(EngineHolder.getChannelName(), MethodCall(method), it) }

    /**
     * Sends toggleMobileScreen, checks that it started the consent activity with request code 100
     * and delivers the given result to it. The returned replies stay empty until that result
     * arrives.
     */
    private fun answerConsent(resultCode: Int, data: Intent?): Replies {
        val replies = send("toggleMobileScreen")
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, consent.requestCode)
        shadowOf(activity).receiveResult(consent.intent, resultCode, data)
        return replies
    }

    /**
     * Takes one entry from the queue and returns null once it is empty.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className

    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className

    @Test
    fun acceptedConsentStartsScreenCaptureAndRepliesOne() {
        assertEquals(listOf("success 1"), answerConsent(RESULT_OK, Intent("consent")))
        val intent = shadowOf(app).nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, intent.component!!.className)
        // The extra holds the same Intent that the consent returned, which is shown here by its
        // "consent" action.
        assertEquals("consent", intent.getParcelableExtra<Intent>("data")!!.action)
    }

    @Test
    fun refusedConsentRepliesErrorAndShowsToast() {
        // A refusal replies with the error code -1, starts no service and shows exactly one toast.
        assertEquals(listOf("error -1"), answerConsent(RESULT_CANCELED, null))
        assertNull(started())
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun closeStopsScreenCaptureAndCancelsItsNotification() {
        // Notification id 1 on this channel is the one that ScreenCaptureService posts when it
        // goes foreground. It is posted here so the test can check that closeMobileScreen cancels
        // it.
        notificationManager.notify(1, Notification.Builder(app, "screen_capture_channel").build())
        assertEquals(listOf("success 0"), send("closeMobileScreen"))
        assertEquals(ScreenCaptureService::class.java.name, stopped())
        assertNull(shadowOf(notificationManager).getNotification(1))
    }

    @Test
    fun speakerphoneTurnsOnAndOff() {
        val audioManager = app.getSystemService(AudioManager::class.java)
        // The "ear" call turns the speakerphone on and the "out" call turns it off, and both reply
        // with null.
        assertEquals(listOf("success null"), send("toggleSpeakerPhoneFromear"))
        assertTrue(audioManager.isSpeakerphoneOn)
        assertEquals(listOf("success null"), send("toggleSpeakerPhoneFromout"))
        assertTrue(!audioManager.isSpeakerphoneOn)
    }

    @Test
    fun batteryOptimisationRepliesOneWhenIgnoredElseOpensTheRequestPage() {
        val powerManager = shadowOf(app.getSystemService(PowerManager::class.java))
        // When the package already ignores battery optimisation, the call replies 1 and opens
        // nothing. When it does not, the call replies 0 and opens the request page for this
        // package.
        powerManager.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(listOf("success 1"), send("checkPowerManager"))
        assertNull(shadowOf(activity).nextStartedActivity)
        powerManager.setIgnoringBatteryOptimizations(app.packageName, false)
        assertEquals(listOf("success 0"), send("checkPowerManager"))
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, page.action)
        assertEquals("package:" + app.packageName, page.dataString)
    }

    @Test
    fun microphoneServiceStartsAndStopsAndUnknownMethodsAreNotImplemented() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        assertEquals(listOf("success true"), send("startMicBackground"))
        assertEquals(MicrophoneService::class.java.name, started())
        assertEquals(listOf("success true"), send("stopMicBackground"))
        assertEquals(MicrophoneService::class.java.name, stopped())
        // Every other method has already got an answer from the registered handler, so this reply
        // shows that the handler itself answers unknown names as not implemented.
        assertEquals(listOf("not implemented"), send("noSuchMethod"))
    }

    @Test
    fun microphoneWithoutPermissionIsAskedForByTheActivityAndStartsOnceGranted() {
        // The reply is still true, but no service starts until the permission is granted.
        assertEquals(listOf("success true"), send("startMicBackground"))
        assertNull(started())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(listOf(RECORD_AUDIO), request.requestedPermissions.toList())
        // The permission is granted in the shadow as well as reported in the callback, so that any
        // check made during the callback also passes.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        activity.onRequestPermissionsResult(1, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_GRANTED))
        assertEquals("麦克风权限已授予", ShadowToast.getTextOfLatestToast())
        assertEquals(MicrophoneService::class.java.name, started())
        // A denial adds a second toast, and its text is empty.
        activity.onRequestPermissionsResult(1, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_DENIED))
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun microphoneServiceGoesForegroundWithoutPermissionAndLeavesItOnDestroy() {
        // Only create runs here, without a start command, and that is enough for the service to go
        // foreground with id 1004.
        val controller = Robolectric.buildService(MicrophoneService::class.java).create()
        val service = shadowOf(controller.get())
        val notification = service.lastForegroundNotification
        assertEquals(1004, service.lastForegroundNotificationId)
        assertNotNull(notificationManager.getNotificationChannel("mic_service_channel"))
        assertEquals("麦克风权限请求中", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("应用正在请求麦克风权限", notification.extras.getString(Notification.EXTRA_TEXT))
        controller.destroy()
        assertTrue(service.isForegroundStopped)
    }

    @Test
    fun screenCaptureGoesForegroundAndStopsItselfWithoutAProjection() {
        // The empty consent data gives the service nothing to capture, so after going foreground
        // it stops itself. It only leaves the foreground state when it is destroyed.
        answerConsent(RESULT_OK, Intent())
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(ScreenCaptureService::class.java, intent).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val notification = service.lastForegroundNotification
        assertEquals(1, service.lastForegroundNotificationId)
        assertNotNull(notificationManager.getNotificationChannel("screen_capture_channel"))
        assertEquals("你的屏幕内容正在被共享", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Drawables.notificationIcon, notification.smallIcon.resId)
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
        assertTrue(service.isForegroundStopped)
    }
}
