package com.telnono.drivekit.network.model

import com.squareup.moshi.JsonClass

/**
 * The backend the SDK syncs with. Serialized by name via EnvironmentAdapter.
 */
@JsonClass(generateAdapter = false)
enum class Environment {
    /**
     * Constant names are the serialized form; renaming one breaks values stored or received by
     * name.
     */
    NGP,
    DROVEU,
    DRIVERMATE
}
