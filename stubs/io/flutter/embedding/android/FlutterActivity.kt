// Stand-in for the Flutter embedding's FlutterActivity: makes a FlutterEngine on create and hands
// it to configureFlutterEngine; there is no Dart VM or Flutter view.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * Does nothing in this stub, while Flutter's default registers the generated plugins on the
     * engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
