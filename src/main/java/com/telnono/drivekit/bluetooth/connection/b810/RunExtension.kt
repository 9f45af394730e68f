package com.telnono.drivekit.bluetooth.connection.b810

import com.telnono.drivekit.bluetooth.extensions.runExtensions

class RunExtension(private val connection: B810TagConnection) : () -> Unit {
    override fun invoke() {
        // Same as the call in FirmwareDownloadedHandler when deleteOld is true.
        connection.peripheral.runExtensions()
    }
}
