package com.belmetor.jooyrcarsdk.modules.data.models

import java.io.Serializable

/**
 * The trip's start and end; time is in milliseconds since the epoch.
 */
open class TripAggregationModel(
    var start: TripPointModel?,
    var end: TripPointModel?
) : Serializable

/**
 * Number keeps whatever numeric form the JSON held; convert it with toLong() before use.
 */
open class TripPointModel(
    var time: Number?
) : Serializable
