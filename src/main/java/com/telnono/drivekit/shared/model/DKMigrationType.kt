package com.telnono.drivekit.shared.model

/**
 * How trips of a previous SDK version are fetched.
 */
enum class DKMigrationType {
    /**
     * NONE means no trips of a previous version are fetched.
     */
    NONE,
    DIGITAL_DRIVER_2
}
