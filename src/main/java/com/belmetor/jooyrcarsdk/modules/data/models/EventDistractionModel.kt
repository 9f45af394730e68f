package com.belmetor.jooyrcarsdk.modules.data.models

import java.io.Serializable

/**
 * A driver distraction: type as DriveKit names it (e.g. "UNLOCK"), timestamp in milliseconds,
 * duration in milliseconds once it ended.
 */
open class EventDistractionModel(
    var type: String?,
    var timestamp: Long,
    var duration: Long?
) : Serializable
