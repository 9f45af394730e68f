// Stand-in for the Flutter engine: its plugin registry and the two ends of its messenger. The platform
// end (binaryMessenger) is what plugins get; the Dart end (dartMessenger) is what the host program
// driving this engine uses in place of the Dart code: what one end sends reaches the handler the other
// end registered under that channel name (null reply when there is none).
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    private val platformHandlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    val binaryMessenger: BinaryMessenger = End(platformHandlers, dartHandlers)
    val dartMessenger: BinaryMessenger = End(dartHandlers, platformHandlers)
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, binaryMessenger))

    fun destroy() = plugins.removeAll()

    private class End(
        private val own: MutableMap<String, BinaryMessenger.BinaryMessageHandler>,
        private val other: Map<String, BinaryMessenger.BinaryMessageHandler>,
    ) : BinaryMessenger {
        override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
            val reply = callback ?: BinaryMessenger.BinaryReply {}
            // Runs the handler at once on the caller's thread; Flutter delivers messages
            // asynchronously.
            other[channel]?.onMessage(message, reply) ?: reply.reply(null)
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) own.remove(channel) else own[channel] = handler
        }
    }
}
