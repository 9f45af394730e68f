/*
 * Matches every GattCallback; GattCallbackDispatcher.clearCallbacks passes it to removeAll to
 * empty its list.
 */
package com.telnono.drivekit.bluetooth

object AcceptAllPredicate : (GattCallback) -> Boolean {
    override fun invoke(callback: GattCallback): Boolean {
        return true
    }
}
