/*
 * Gives why a driving period began; HIGHSPEED is the only reason defined.
 */
package com.telnono.drivekit.drivingdetector.model

enum class DrivingStartReason {
    HIGHSPEED
}
