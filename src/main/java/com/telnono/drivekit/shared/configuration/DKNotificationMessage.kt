package com.telnono.drivekit.shared.configuration

/**
 * The text of one of DriveKit's foreground notifications.
 */
sealed class DKNotificationMessage(val message: String) {

    /**
     * Each subclass only marks which notification the text is for; none adds fields.
     */
    class TripRecording(message: String) : DKNotificationMessage(message)

    class TripNotRecording(message: String) : DKNotificationMessage(message)

    class Service(message: String) : DKNotificationMessage(message)
}
