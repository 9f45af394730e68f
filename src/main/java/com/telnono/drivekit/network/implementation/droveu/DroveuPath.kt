/*
 * Lists the Droveu API endpoints as small classes over one relative path string, which
 * buildRequest appends to the base URL. Ids are written into the path as plain numbers, so
 * HttpUrl.matches treats each digit-only segment as matching any segment.
 */
package com.telnono.drivekit.network.implementation.droveu

import com.telnono.octokit.common.RawRepresentable

/**
 * Paths of the Droveu API, relative to the configured server URL and base path, with no leading
 * slash.
 */
internal sealed class DroveuPath(private val path: String) : RawRepresentable<String> {

    override val rawValue: String
        get() = path

    override fun toString(): String = rawValue

    // Profile
    class ProfilePath : DroveuPath("profile")
    class SettingsPath : DroveuPath("profile/settings")
    class DevicesPath : DroveuPath("profile/devices")
    class AnomaliesPath : DroveuPath("profile/devices/anomalies")
    class UserPath(userId: Long) : DroveuPath("users/$userId")
    class VehiclePath(vehicleId: Long) : DroveuPath("vehicles/$vehicleId")

    // Trips read back
    class ListPath : DroveuPath("trips")
    class StatusPath : DroveuPath("trips/status")
    class SummaryPath : DroveuPath("trips/summary")
    /**
     * Query, page and size are placed into the path as given, so ("all", 0, 20) gives
     * "trips/query/all/0/20".
     */
    class QueryPath(query: String, page: Int, size: Int) : DroveuPath("trips/query/$query/$page/$size")
    class DetailPath(tripId: Long) : DroveuPath("trips/$tripId")

    // Trip upload
    class TripStartPath : DroveuPath("trips/start")
    class TripPointsPath(tripId: Long) : DroveuPath("trips/$tripId/points")
    class TripEventsPath(tripId: Long) : DroveuPath("trips/$tripId/events")
    class TripCrashesPath(tripId: Long) : DroveuPath("trips/$tripId/crashes")
    /**
     * Used by both sendDistraction and closeDistraction.
     */
    class TripDistractionPath(tripId: Long, distractionId: Long) : DroveuPath("trips/$tripId/distractions/$distractionId")
    class TripStopPath(tripId: Long) : DroveuPath("trips/$tripId/stop")
}
