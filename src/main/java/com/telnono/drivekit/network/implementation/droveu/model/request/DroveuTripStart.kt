/*
 * Request body for a trip start; device stays null unless a DroveuBle is given.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

data class DroveuTripStart(
    val tripType: DroveuTripType,
    val platform: String,
    val deviceModel: String,
    val deviceRelease: String,
    val device: DroveuBle? = null,
)
