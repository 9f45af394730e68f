package com.belmetor.wings2

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

// Plays the Dart side of one channel call: sends it over the engine's Dart end, lets the main
// thread run, and tells what came back.
fun FlutterEngine.call(channel: String, method: String, arguments: Any? = null): String {
    // The reply stays "no reply" when the handler has not answered by the time the main looper is
    // idle.
    var reply = "no reply"
    MethodChannel(dartMessenger, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) { reply = "success: $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
        override fun notImplemented() { reply = "not implemented" }
    })
    // The handler runs on the main looper. Idling it delivers the call and any reply given during
    // that run.
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}
