/*
 * Gives why a driving period ended: walking, slow speed or shutdown.
 */
package com.telnono.drivekit.drivingdetector.model

enum class DrivingStopReason {
    WALKING,
    SLOWSPEED,
    SHUTDOWN
}
