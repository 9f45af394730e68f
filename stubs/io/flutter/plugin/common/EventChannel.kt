// Stand-in for the Flutter embedding's EventChannel: "listen" and "cancel" calls sent under its name
// go to the registered StreamHandler; events go back over the messenger under the same name.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            var sink: Sink? = null
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = message as MethodCall
                when (call.method) {
                    "listen" -> {
                        // A second listen here only silences the old sink; Flutter's EventChannel
                        // first calls the handler's onCancel(null).
                        sink?.active = false
                        // An exception thrown by onListen escapes here; Flutter's EventChannel
                        // replies with an error instead.
                        sink = Sink().also { h.onListen(call.arguments, it) }
                        reply.reply(listOf(null))
                    }
                    "cancel" -> {
                        if (sink == null) {
                            reply.reply(listOf("error", "No active stream to cancel", null))
                        } else {
                            sink?.active = false
                            sink = null
                            h.onCancel(call.arguments)
                            reply.reply(listOf(null))
                        }
                    }
                    else -> reply.reply(null)
                }
            }
        })
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun endOfStream()
    }

    private inner class Sink : EventSink {
        var active = true

        private fun send(message: Any?) {
            if (active) messenger.send(name, message, null)
        }

        override fun success(event: Any?) = send(listOf(event))

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            send(listOf(errorCode, errorMessage, errorDetails))

        override fun endOfStream() {
            send(null)
            active = false
        }
    }
}
