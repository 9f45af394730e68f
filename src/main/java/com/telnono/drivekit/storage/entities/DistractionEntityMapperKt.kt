package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.distractions.model.DistractionType

/**
 * Exhaustive when with no else branch, so adding a DistractionType value fails compilation here
 * until it gets a storage counterpart.
 */
fun DistractionType.toDistractionEntity(): DistractionEntityType {
    return when (this) {
        DistractionType.AWAKE -> DistractionEntityType.AWAKE
        DistractionType.CALL_HANDHELD -> DistractionEntityType.CALL_HANDHELD
        DistractionType.CALL_HANDSFREE -> DistractionEntityType.CALL_HANDSFREE
        DistractionType.HANDLING -> DistractionEntityType.HANDLING
        DistractionType.UNLOCK -> DistractionEntityType.UNLOCK
    }
}

/**
 * Inverse of toDistractionEntity; each value maps back to the same-named one, so a round trip
 * returns the input.
 */
fun DistractionEntityType.toDistractionType(): DistractionType {
    return when (this) {
        DistractionEntityType.AWAKE -> DistractionType.AWAKE
        DistractionEntityType.CALL_HANDHELD -> DistractionType.CALL_HANDHELD
        DistractionEntityType.CALL_HANDSFREE -> DistractionType.CALL_HANDSFREE
        DistractionEntityType.HANDLING -> DistractionType.HANDLING
        DistractionEntityType.UNLOCK -> DistractionType.UNLOCK
    }
}
