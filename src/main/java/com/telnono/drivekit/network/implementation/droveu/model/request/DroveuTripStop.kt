/*
 * Request body for a trip stop: the trip state and a manual flag.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

import com.telnono.drivekit.network.implementation.droveu.model.DroveuTripState

data class DroveuTripStop(
    val state: DroveuTripState,
    val manual: Boolean,
)
