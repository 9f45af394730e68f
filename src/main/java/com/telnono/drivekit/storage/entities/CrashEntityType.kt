package com.telnono.drivekit.storage.entities

/**
 * The stored form of a crash type; [value] is what the column holds and equals the constant's name.
 */
enum class CrashEntityType(val value: String) {
    /**
     * Same names as DKCrashType, so the two map by name.
     */
    NORMAL("NORMAL"),
    MINI("MINI")
}
