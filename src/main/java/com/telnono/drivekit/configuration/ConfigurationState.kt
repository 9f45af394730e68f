package com.telnono.drivekit.configuration

/**
 * Listeners are told of changes only while RUNNING.
 */
enum class ConfigurationState {
    /**
     * Changes made while IDLE reach no listener.
     */
    IDLE,
    RUNNING
}
