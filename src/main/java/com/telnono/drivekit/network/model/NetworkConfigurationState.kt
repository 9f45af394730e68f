package com.telnono.drivekit.network.model

/**
 * How far the registration with the backend has come; rawValue is the stored form.
 */
enum class NetworkConfigurationState(val rawValue: Int) {
    /**
     * rawValue is what gets stored, so existing numbers must not change; a new state needs a new
     * number.
     */
    UNREGISTERED(0),
    REGISTERED(1),
    AUTHORIZED(2);

    companion object {
        /**
         * An unknown stored value reads as UNREGISTERED.
         */
        fun from(rawValue: Int): NetworkConfigurationState = entries.firstOrNull { it.rawValue == rawValue } ?: UNREGISTERED
    }
}
