/*
 * Runs the app's channel methods outside a device and prints what each one does. It grants the
 * microphone permission, creates MainActivity and then sends each named method through the
 * engine's messenger. After each call it drains Robolectric's queues of started activities,
 * started services and stopped services, and it prints any new toast. Robolectric does not run a
 * started service by itself, so runService builds each one and prints its foreground notification.
 */
package host.teamco.baique_meet_flutter

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Intent

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import shared.EngineHolder

// The start: Robolectric plays Android and this plays the Dart side. It creates MainActivity, sends each method
// named in -Dmethods over the app's channel, prints each reply and does Android's part in what the app asks for.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // The permission is granted before any call, so startMicBackground starts
        // MicrophoneService directly instead of having the activity ask for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The methods are split on single spaces and the empty pieces are dropped, so "a  b" gives
        // a and b, and an unset property sends nothing.
        for (method in System.getProperty("methods", "").split(" ").filter { it.isNotEmpty() }) {
            // This count is taken before the call, so only a toast that this method shows gets
            // printed.
            val toasts = ShadowToast.shownToastCount()
            EngineHolder.getEngine().dartExecutor.binaryMessenger.send(EngineHolder.getChannelName(), MethodCall(method), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$method -> error $errorCode")
                override fun notImplemented() = println("$method -> not implemented")
            })
            // This also takes the start out of the plain started-activity queue, so it is not read
            // again later. Only request code 100, the screen-capture consent, is answered, with
            // RESULT_OK and an empty Intent; any other started activity is only printed.
            shadowOf(activity).nextStartedActivityForResult?.let {
                shadowOf(activity).nextStartedActivity
                println("  started activity: ${it.intent.toUri(0)}")
                if (it.requestCode == 100) {
                    println("  the user accepts the screen-capture consent")
                    shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent())
                }
            }
            // Each sequence ends at the first null, so every service that this call started is run
            // and every stop it made is printed.
            generateSequence { shadowOf(app).nextStartedService }.forEach { runService(it) }
            generateSequence { shadowOf(app).nextStoppedService }.forEach { println("  stopped service: ${it.component!!.className}") }
            if (ShadowToast.shownToastCount() > toasts) println("  toast: \"${ShadowToast.getTextOfLatestToast()}\"")
        }
    }

    private fun runService(intent: Intent) {
        println("  started service: ${intent.component!!.className}")
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(intent.component!!.className) as Class<Service>
        // The service is built with the started intent, so it sees the intent's extras, and it
        // gets create and then one start command with flags 0 and start id 1.
        val shadow = shadowOf(Robolectric.buildService(service, intent).create().startCommand(0, 1).get())
        val extras = shadow.lastForegroundNotification.extras
        println("  foreground notification ${shadow.lastForegroundNotificationId}: \"${extras.getCharSequence(Notification.EXTRA_TITLE)}\" / \"${extras.getCharSequence(Notification.EXTRA_TEXT)}\"")
        if (shadow.isStoppedBySelf) println("  service stopped itself")
    }
}
