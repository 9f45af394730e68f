package com.telnono.drivekit.eventdetector.model

/**
 * Kind of crash: a full crash or a minor impact.
 */
enum class CrashType {
    /**
     * Serialized by name through CrashTypeAdapter. The detection library's codes 0 and 1 map here
     * through SmaasResultConverter's own list, not through ordinals.
     */
    NORMAL,
    MINI
}
