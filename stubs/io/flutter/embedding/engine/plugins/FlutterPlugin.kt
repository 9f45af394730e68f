// Stand-in for the Flutter embedding's plugin interface and the binding a plugin gets from its engine.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Only the context and messenger are kept here; Flutter's binding also offers the engine,
     * assets and texture and platform-view registries.
     */
    class FlutterPluginBinding(private val applicationContext: Context, private val binaryMessenger: BinaryMessenger) {
        fun getApplicationContext(): Context = applicationContext

        fun getBinaryMessenger(): BinaryMessenger = binaryMessenger
    }
}
