package com.telnono.drivekit.location

import com.telnono.drivekit.location.model.Location
import com.telnono.drivekit.location.model.LocationDiscardReason
import com.telnono.drivekit.location.model.LocationError
import com.telnono.drivekit.location.model.LocationFrequency

/**
 * Every callback has an empty default body, so an implementer only overrides what it handles.
 */
interface LocationManagerListener {

    /**
     * Receives accepted locations; discarded ones go to onLocationManagerLocationDiscarded.
     */
    fun onLocationManagerLocationUpdated(location: Location) {}

    /**
     * @param count discards in a row for this reason, this one included
     */
    fun onLocationManagerLocationDiscarded(location: Location, reason: LocationDiscardReason, count: Int) {}

    /**
     * Also sent when permission or location services are turned off in settings.
     */
    fun onLocationManagerError(error: LocationError) {}

    fun onLocationManagerFrequencyChanged(frequency: LocationFrequency) {}

    fun onLocationManagerFailedToAcquireGps(location: Location) {}
}
