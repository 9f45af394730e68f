package com.telnono.drivekit.bluetooth.extensions

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag

/**
 * Removes the bond the phone holds with this device; false when there was none or the system
 * refused. The platform keeps this call hidden, so it is reached by name.
 */
@SuppressLint("DiscouragedPrivateApi")
fun BluetoothDevice.removeBond(): Boolean = try {
    // getMethod finds public methods only; a missing method, a refusal by the system or a
    // non-Boolean result throws and lands in the catch.
    javaClass.getMethod("removeBond").invoke(this) as Boolean
} catch (t: Throwable) {
    Log.w("Unable to remove bond of $address", throwable = t, tag = LogTag.BLUETOOTH)
    false
}

/**
 * Drops what the phone keeps about this device before a fresh start: its bond.
 */
fun BluetoothDevice.runExtensions() {
    // The result is dropped; a removal that returns false is not logged.
    removeBond()
}
