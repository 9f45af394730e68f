/*
 * Request body that carries a list of DroveuTripPoint in one object.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

data class DroveuTripPoints(
    val points: List<DroveuTripPoint>,
)
