package com.belmetor.jooyrcarsdk.modules.data.models

import java.io.Serializable

/**
 * A driving event of a trip: type as DriveKit names it (e.g. "BRAKING"), timestamp and duration
 * in milliseconds, speeds in m/s.
 */
open class EventTripModel(
    var type: String?,
    var timestamp: Long,
    var duration: Long,
    var startSpeed: Double,
    var endSpeed: Double
) : Serializable
