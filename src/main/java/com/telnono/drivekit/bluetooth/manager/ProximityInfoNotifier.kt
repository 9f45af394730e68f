/*
 * Passes the proximity list to a listener.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.multidriver.model.ProximityInfo
import java.util.Collections

internal class ProximityInfoNotifier(private val proximityInfos: List<ProximityInfo>) : (BleManagerListener) -> Unit {
    override fun invoke(listener: BleManagerListener) {
        // A read-only view stops the listener from modifying the list, but changes to the backing
        // list stay visible.
        listener.onBleManagerProximityInfoUpdated(Collections.unmodifiableList(proximityInfos))
    }

}
