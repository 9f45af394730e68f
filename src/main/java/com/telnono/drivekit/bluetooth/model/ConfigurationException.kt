package com.telnono.drivekit.bluetooth.model

/**
 * Something a Bluetooth operation needs is missing from its configuration.
 */
sealed class ConfigurationException(message: String?) : Throwable(message) {
    /**
     * The message defaults to a generic text when the caller gives none.
     */
    class MissingDataException(message: String? = "Missing configuration data") : ConfigurationException(message)
}
