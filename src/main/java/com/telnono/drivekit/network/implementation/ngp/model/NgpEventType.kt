package com.telnono.drivekit.network.implementation.ngp.model

/**
 * Status of an NGP event: a one-shot COMPLETE (or KO for a failed command), the START, UPD and END
 * parts of an event sent in pieces, or an ACTIVE alarm.
 */
enum class NgpEventType {
    COMPLETE,
    KO,
    START,
    END,
    /**
     * UPD is sent for a running trip that has already been partly sent.
     */
    UPD,
    ACTIVE
}
