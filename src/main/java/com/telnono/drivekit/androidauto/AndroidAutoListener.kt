package com.telnono.drivekit.androidauto

/**
 * Hears the phone connecting to and disconnecting from a car's head unit.
 */
interface AndroidAutoListener {

    /**
     * Called once per connection; AndroidAutoImpl drops a repeated enter.
     */
    fun onCarConnected()

    fun onCarDisconnected()
}
