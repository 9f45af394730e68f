/*
 * Whether a trip was started automatically or manually, as DroveuTripStart.tripType.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

enum class DroveuTripType {
    AUTOMATIC,
    MANUAL
}
