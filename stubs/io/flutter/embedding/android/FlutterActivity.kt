// Stand-in for the Flutter embedding's FlutterActivity: creates its engine in onCreate, lets the app
// configure it (register plugins), attaches the engine's plugins to itself, and destroys the engine
// with itself.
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
        engine.plugins.attachToActivity(this)
    }

    /**
     * Empty here; Flutter's registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
