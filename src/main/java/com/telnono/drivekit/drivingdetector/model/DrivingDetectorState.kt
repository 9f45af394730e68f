/*
 * Names the two states of the driving detector, IDLE and RUNNING.
 */
package com.telnono.drivekit.drivingdetector.model

enum class DrivingDetectorState {
    IDLE,
    RUNNING
}
