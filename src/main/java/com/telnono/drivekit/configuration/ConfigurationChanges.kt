package com.telnono.drivekit.configuration

import com.telnono.drivekit.configuration.model.Configuration
import com.telnono.drivekit.configuration.model.ConfigurationMode
import com.telnono.drivekit.trip.model.TripDetectionMode

/**
 * What a configuration asks of the SDK's parts.
 */
object ConfigurationChanges {

    /**
     * Whether trips are detected from the phone's own location: automatic detection without a tag
     * (SENSOR mode). With a tag, or with manual trips, location is needed only during a trip.
     * [configuration] defaults to the provider's current one.
     */
    fun requiresLocation(
        provider: ConfigurationProvider,
        configuration: Configuration = provider.configuration,
    ): Boolean = configuration.tripDetectionMode == TripDetectionMode.AUTOMATIC &&
            configuration.mode == ConfigurationMode.SENSOR
}
