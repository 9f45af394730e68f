package com.telnono.drivekit.bluetooth.model

/**
 * State of the Bluetooth connection manager: RUNNING while it scans and keeps connections.
 */
enum class BleManagerState {
    /**
     * Neither scanning nor holding connections; the state outside RUNNING.
     */
    IDLE,
    RUNNING
}
