package com.telnono.drivekit.bluetooth.multidriver.configuration

/**
 * Builds the fixed texts of the hand-written JSON adapters.
 */
internal object StringLookup {

    /**
     * Returns [text], built in a buffer of [capacity] characters; [call] names the call site.
     */
    fun buildString(capacity: Int, text: String, call: String): String =
        StringBuilder(capacity).append(text).toString()
}
