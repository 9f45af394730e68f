package com.telnono.drivekit.drivingdetector

import com.telnono.drivekit.drivingdetector.model.Driving

/**
 * This interface describes the methods that should be implemented in order to listen to the driving detector events.
 */
interface DrivingDetectorListener {

    /**
     * Called when the driving detector detects a driving started
     * @param driving the driving started object.
     */
    fun onDistractionStarted(driving: Driving) { }

    /**
     * Called when the driving detector detects a driving stopped
     * @param driving the driving stopped object.
     */
    fun onDistractionStopped(driving: Driving) { }
}
