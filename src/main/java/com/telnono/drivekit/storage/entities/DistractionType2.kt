package com.telnono.drivekit.storage.entities

/**
 * The stored type of a distraction; [value] equals the constant's name.
 */
enum class DistractionType2(val value: String) {
    /**
     * Same names as DKDistractionType; code() returns the stored value.
     */
    AWAKE("AWAKE"),
    CALL_HANDHELD("CALL_HANDHELD"),
    CALL_HANDSFREE("CALL_HANDSFREE"),
    HANDLING("HANDLING"),
    UNLOCK("UNLOCK");

    fun code(): String = value
}
