// Stand-in for the Flutter embedding's binary messenger (the host engine is not served here).
// Messages are passed as objects, not encoded bytes: a call is a MethodCall; a reply or event is
// listOf(value) on success, listOf(code, message, details) on error, null when nothing handles it.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, message: Any?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: Any?)
    }
}
