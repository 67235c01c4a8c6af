// Stand-in for Flutter's activity: on create it makes the engine and hands it to p to be configured.
package w3

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class e_2 : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p(FlutterEngine())
    }

    open fun p(flutterEngine: FlutterEngine) {
    }

    fun getContext(): Context = this
}
