package com.telnono.drivekit.storage.entities

/**
 * The stored connectivity type of a trip; [value] equals the constant's name.
 */
enum class ConnectivityEntity(val value: String) {
    /**
     * value is set apart from the name, so keep both equal when renaming.
     */
    ONLINE("ONLINE"),
    OFFLINE("OFFLINE")
}
