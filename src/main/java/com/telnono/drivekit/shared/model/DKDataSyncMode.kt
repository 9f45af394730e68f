package com.telnono.drivekit.shared.model

/**
 * Which trip data is synchronized.
 */
enum class DKDataSyncMode {
    /**
     * Only two modes, so code branching on them has no other case.
     */
    COMPLETE,
    PRIVACY
}
