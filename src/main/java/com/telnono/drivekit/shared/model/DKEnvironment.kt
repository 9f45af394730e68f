package com.telnono.drivekit.shared.model

/**
 * The backend trips are synchronized with.
 */
enum class DKEnvironment {
    /**
     * Each adding constant must be handled wherever this enum is matched exhaustively.
     */
    NGP,
    DROVEU,
    DRIVERMATE
}
