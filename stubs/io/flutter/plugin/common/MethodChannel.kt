// Stand-in for the Flutter embedding's MethodChannel: hands each call sent under its name to the
// handler registered under that name, and gives back what the handler answers.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val result = Reply(reply)
                try {
                    h.onMethodCall(message as MethodCall, result)
                } catch (e: RuntimeException) {
                    result.error("error", e.message, e.stackTraceToString())
                }
            }
        })
    }

    /**
     * An exception thrown by the callback reaches the sender here; Flutter's MethodChannel catches
     * it and logs it.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, MethodCall(method, arguments), callback?.let { c ->
            BinaryMessenger.BinaryReply { reply ->
                when {
                    reply == null -> c.notImplemented()
                    (reply as List<*>).size == 1 -> c.success(reply[0])
                    else -> c.error(reply[0] as String, reply[1] as String?, reply[2])
                }
            }
        })
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    private class Reply(private val reply: BinaryMessenger.BinaryReply) : Result {
        private var done = false

        private fun send(message: Any?) {
            check(!done) { "Reply already submitted" }
            done = true
            reply.reply(message)
        }

        override fun success(result: Any?) = send(listOf(result))

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            send(listOf(errorCode, errorMessage, errorDetails))

        override fun notImplemented() = send(null)
    }
}
