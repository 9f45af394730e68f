package com.telnono.drivekit.configuration.model

/**
 * The text of one of the SDK's foreground notifications. Stored as JSON with a "type" field naming
 * the subtype (see Configuration's Moshi setup), so the subtype names must not change.
 */
sealed class NotificationMessage {
    /**
     * The only field all subtypes share, so code can show any message without knowing its subtype.
     */
    abstract val message: String

    /** Shown while a trip is being recorded. */
    data class TripRecording(override val message: String) : NotificationMessage()

    /** Shown while the SDK runs without recording a trip. */
    data class TripNotRecording(override val message: String) : NotificationMessage()

    /** Shown by the SDK's foreground service. */
    data class Service(override val message: String) : NotificationMessage()
}
