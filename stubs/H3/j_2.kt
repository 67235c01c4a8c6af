// Stand-in for Flutter's method channel: a named channel on the engine's messenger.
package H3

import io.flutter.embedding.engine.BinaryMessenger

class j_2(private val messenger: BinaryMessenger, private val name: String) {
    fun e(handler: (i_2, d_2) -> Unit) {
        messenger.setMethodCallHandler(name, handler)
    }

    // The reply to one method call.
    interface d_2 {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
