/*
 * Converts distraction types between the domain enum and the storage enum, mapping each value to
 * the same-named value in the other enum, in both directions.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.distractions.model.DistractionType

/**
 * The when has no else branch, so a new DistractionType value must be mapped here before the code
 * compiles.
 */
fun DistractionType.toDistractionTypeEntity(): DistractionType2 {
    return when (this) {
        DistractionType.AWAKE -> DistractionType2.AWAKE
        DistractionType.CALL_HANDHELD -> DistractionType2.CALL_HANDHELD
        DistractionType.CALL_HANDSFREE -> DistractionType2.CALL_HANDSFREE
        DistractionType.HANDLING -> DistractionType2.HANDLING
        DistractionType.UNLOCK -> DistractionType2.UNLOCK
    }
}

/**
 * Inverse of toDistractionTypeEntity; each value maps back to the same-named one, so a round trip
 * returns the input.
 */
fun DistractionType2.toDistractionType(): DistractionType {
    // Also exhaustive, so a new DistractionType2 value breaks compilation until it is mapped back.
    return when (this) {
        DistractionType2.AWAKE -> DistractionType.AWAKE
        DistractionType2.CALL_HANDHELD -> DistractionType.CALL_HANDHELD
        DistractionType2.CALL_HANDSFREE -> DistractionType.CALL_HANDSFREE
        DistractionType2.HANDLING -> DistractionType.HANDLING
        DistractionType2.UNLOCK -> DistractionType.UNLOCK
    }
}
