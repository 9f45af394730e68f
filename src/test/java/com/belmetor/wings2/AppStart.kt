package com.belmetor.wings2

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

// The app's start under Robolectric (see README, "Start"): MainActivity through its lifecycle, with
// this class in the Flutter engine's place sending the calls named in -Dcalls ("method" goes to
// msal_manager, "channel:method" to that channel) and printing each reply and the app's log.
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = app.get().flutterEngine!!
        engine.dartMessenger.setMessageHandler("msal_manager_stream") { event, _ -> println("event: $event") }
        for (call in System.getProperty("calls", "").split(',').filter { it.isNotBlank() }) {
            println("> $call")
            println("< " + engine.call(call.substringBeforeLast(':', "msal_manager"), call.substringAfterLast(':')))
        }
        app.pause().stop().destroy()
    }
}
