// Stand-in for the Flutter engine's plugin registry: attaches each added plugin to the engine, and
// ActivityAware plugins to the engine's activity while there is one.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry internal constructor(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()
    private var activity: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        // A plugin whose class was already added is dropped here without a word; Flutter's engine
        // also skips it, but it logs a warning.
        if (plugins.containsKey(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
        activity?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    internal fun attachToActivity(activity: Activity) {
        detachFromActivity()
        val binding = ActivityPluginBinding(activity).also { this.activity = it }
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }

    internal fun detachFromActivity() {
        if (activity == null) return
        activity = null
        plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
    }

    internal fun removeAll() {
        detachFromActivity()
        plugins.values.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
