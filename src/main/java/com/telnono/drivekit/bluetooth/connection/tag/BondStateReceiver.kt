/*
 * Listens for bond-state broadcasts and acts only when the action is a bond-state change and the
 * held device now reports itself bonded. It then clears the connection's sensor information and
 * notifies the nordic manager that bonding finished.
 */
package com.telnono.drivekit.bluetooth.connection.tag

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class BondStateReceiver(
    private val device: BluetoothDevice,
    private val connection: B810TagConnection
) :
    BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The bond state is read from the held device, not from the intent's extras.
        if (intent?.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED &&
            device.bondState == BluetoothDevice.BOND_BONDED
        ) {
            connection.setSensorInformation(null)
            connection.nordicManager.onDeviceBonded()
        }
    }
}
