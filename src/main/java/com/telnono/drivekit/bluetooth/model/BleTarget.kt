package com.telnono.drivekit.bluetooth.model

/**
 * Priority of a queued GATT operation: a HIGH one runs before any DEFAULT one still waiting. Also
 * the connection priority a GattManager asks the link for.
 */
enum class BleTarget(val value: Int) {
    /**
     * value orders the priorities: HIGH has the higher value and runs first.
     */
    DEFAULT(0),
    HIGH(1)
}
