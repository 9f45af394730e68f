/*
 * Defines every kind of BLE operation as a sealed set of request types. Each request carries a
 * BleTarget, stored as priority, plus only the extra data its operation needs: a UUID, an MTU, a
 * notification flag or a delay.
 */
package com.telnono.drivekit.bluetooth

import com.telnono.drivekit.bluetooth.model.BleTarget
import java.util.UUID

/**
 * Because the class is sealed, a `when` over a BleRequest can list every subtype and skip an else
 * branch; adding a subtype makes such expressions fail to compile until the new type is handled.
 */
sealed class BleRequest(val priority: BleTarget) {
    class DisconnectRequest(priority: BleTarget) : BleRequest(priority)
    class ReadRssiRequest(priority: BleTarget) : BleRequest(priority)
    class WriteCharacteristicRequest(val uuid: UUID, priority: BleTarget) : BleRequest(priority)
    class ReadCharacteristicRequest(val uuid: UUID, priority: BleTarget) : BleRequest(priority)
    class ConnectRequest(priority: BleTarget) : BleRequest(priority)
    class ReconnectRequest(priority: BleTarget) : BleRequest(priority)
    class MtuRequest(val mtu: Int, priority: BleTarget) : BleRequest(priority)
    /**
     * The same type covers both turning notifications on (enabled = true) and turning them off
     * (enabled = false).
     */
    class NotificationRequest(val uuid: UUID, priority: BleTarget, val enabled: Boolean) : BleRequest(priority)
    /**
     * Unlike the other types, this one names no BLE operation; it only holds a wait time in
     * milliseconds.
     */
    class DelayRequest(val delayMillis: Long, priority: BleTarget) : BleRequest(priority)
    class ReadDescriptorRequest(val uuid: UUID, priority: BleTarget) : BleRequest(priority)
    class WriteDescriptorRequest(val uuid: UUID, priority: BleTarget) : BleRequest(priority)
}
