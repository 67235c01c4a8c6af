// Stand-in for Flutter's engine, the host that runs the app's Dart side: only the members that the app calls.
package io.flutter.embedding.engine

import H3.i_2
import H3.j_2

class FlutterEngine {
    private val dartExecutor = DartExecutor()

    fun l(): DartExecutor = dartExecutor
}

class DartExecutor {
    private val messenger = BinaryMessenger()

    fun k(): BinaryMessenger = messenger
}

// Keeps each channel's call handler; send is the Dart side's call, which a channel with no handler leaves not implemented.
class BinaryMessenger {
    private val handlers = HashMap<String, (i_2, j_2.d_2) -> Unit>()

    fun setMethodCallHandler(channel: String, handler: (i_2, j_2.d_2) -> Unit) {
        handlers[channel] = handler
    }

    fun send(channel: String, call: i_2, result: j_2.d_2) {
        handlers[channel]?.invoke(call, result) ?: result.notImplemented()
    }
}
