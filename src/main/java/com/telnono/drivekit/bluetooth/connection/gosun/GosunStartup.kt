/*
 * Opens a B810 tag connection for a Gosun device with the same Android Bluetooth objects as the
 * base class. The FOTA flag read is answered at once with success true.
 */
package com.telnono.drivekit.bluetooth.connection.gosun

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import com.telnono.drivekit.bluetooth.connection.tag.B810TagConnection
import com.telnono.drivekit.bluetooth.model.DeviceInfo

class GosunStartup(
	device: DeviceInfo,
	peripheral: BluetoothDevice,
	bluetoothManager: BluetoothManager,
	bluetoothAdapter: BluetoothAdapter
) : B810TagConnection(
	device,
	peripheral,
	bluetoothManager,
	bluetoothAdapter
) {

	/**
	 * The device is never read here and super is not called. If the callback is null, the call
	 * does nothing.
	 */
	override fun readFotaFlag(callback: ((Result<Boolean>) -> Unit)?) {
		callback?.invoke(Result.success(true))
	}
}
