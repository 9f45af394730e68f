package com.telnono.drivekit.bluetooth.multidriver.model

/**
 * Why a connection request could not be answered.
 */
sealed class MultiDriverErrors(message: String) : Throwable(message) {
    /** The multidriver manager is not running. */
    class NotRunning : MultiDriverErrors("Multidriver manager is not running")

    /** The request expired before it was answered. */
    class Expired : MultiDriverErrors("Connection request expired")
}
