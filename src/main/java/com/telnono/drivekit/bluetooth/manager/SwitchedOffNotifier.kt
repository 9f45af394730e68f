/*
 * A single stateless object tells a listener the system service was switched off.
 */
package com.telnono.drivekit.bluetooth.manager

internal object SwitchedOffNotifier : (BleManagerListener) -> Unit {

    override fun invoke(listener: BleManagerListener) {
        listener.onBleManagerSwitchedOffSystemService()
    }

}
