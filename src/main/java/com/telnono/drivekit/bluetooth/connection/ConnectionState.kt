package com.telnono.drivekit.bluetooth.connection

/**
 * Life of a connection: IDLE until started, RUNNING until stopped, then DISPOSED for good.
 */
enum class ConnectionState {
    IDLE,
    RUNNING,
    /**
     * Nothing here leads back out of this state, so a disposed connection is not started again.
     */
    DISPOSED
}
