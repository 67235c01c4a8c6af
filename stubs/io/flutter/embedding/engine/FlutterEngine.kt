// Stand-in for Flutter's engine, the host that runs the app's Dart side: only the members that the app calls.
package io.flutter.embedding.engine

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

// Keeps each channel's call handler; send is the Dart side's call, which a channel with no handler leaves not implemented.
class BinaryMessenger {
    private val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    fun setMethodCallHandler(channel: String, handler: (MethodCall, MethodChannel.Result) -> Unit) {
        handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.invoke(call, result) ?: result.notImplemented()
    }
}
