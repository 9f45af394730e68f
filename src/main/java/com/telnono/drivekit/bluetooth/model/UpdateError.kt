package com.telnono.drivekit.bluetooth.model

/**
 * Why a firmware update could not start.
 */
sealed class UpdateError(message: String?) : Throwable(message) {
    /** The firmware file could not be made or read. */
    class FileError(message: String? = null) : UpdateError(message)

    /** No update is known for the device. */
    class NotAvailable(message: String? = null) : UpdateError(message)
}
