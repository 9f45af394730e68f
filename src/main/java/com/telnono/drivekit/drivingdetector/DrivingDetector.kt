package com.telnono.drivekit.drivingdetector

import com.telnono.drivekit.drivingdetector.model.DrivingDetectorState
import com.telnono.octokit.observers.ListenedBy

/**
 * This class represents a component that is able to detect if the phone's owner is currently driving a car.
 *
 * To use a driving detector:
 * 1. subscribe to driving events (optional) [DrivingDetector.subscribe]
 * 2. start detecting driving events [DrivingDetector.start]
 * 3. stop detecting driving events [DrivingDetector.stop]
 *
 * It is recommended to stop receiving notifications by unregistering from driving events before the app exits.
 *
 * Registering for driving events is done by implementing the interface [DrivingDetectorListener] here: [DrivingDetector.subscribe]
 *
 * Note that calling the method [DrivingDetector.start] makes the driving detector start receiving location updates from the trip detector.
 */
interface DrivingDetector: ListenedBy<DrivingDetectorListener> {
    /**
     * Gets the current driving detector state
     */
    val state: DrivingDetectorState

    /**
     * Returns true if the driving detector has detected that the phone's owner is currently driving a car
     */
    fun isDriving(): Boolean

    /**
     * Starts detecting driving
     */
    fun start()

    /**
     * Stops detecting driving
     */
    fun stop()
}
