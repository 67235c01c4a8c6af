// Stand-in for Flutter's activity: on create it makes the engine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine())
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }

    fun getContext(): Context = this
}
