package com.telnono.drivekit.distractions.detectors.handling

/**
 * What started a handling: the phone was lifted, or it wobbled in the hand.
 */
internal enum class HandlingCause {
    /**
     * Stored as a name, so renaming LIFT or WOBBLE changes what reads back.
     */
    LIFT,
    WOBBLE
}
