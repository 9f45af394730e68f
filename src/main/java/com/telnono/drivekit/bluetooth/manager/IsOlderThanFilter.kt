/*
 * Stateless predicate that flags a proximity entry whose timestamp is older than the disconnect
 * timeout. The timeout is read again on every call.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.multidriver.model.ProximityInfo
import com.telnono.octokit.extensions.isOlderThan

object IsOlderThanFilter : (ProximityInfo) -> Boolean {

    override fun invoke(other: ProximityInfo): Boolean {
        return other.timestamp.isOlderThan(BluetoothConnectionManager.getDisconnectTimeout())
    }

}
