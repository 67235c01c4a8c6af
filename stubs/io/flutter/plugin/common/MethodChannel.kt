// Stand-in for Flutter's method channel: a named channel on the engine's messenger.
package io.flutter.plugin.common

import io.flutter.embedding.engine.BinaryMessenger

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) {
        messenger.setMethodCallHandler(name, handler)
    }

    // The reply to one method call.
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
