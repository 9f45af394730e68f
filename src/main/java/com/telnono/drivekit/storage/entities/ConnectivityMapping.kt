/*
 * Maps connectivity both ways between the stored ConnectivityEntity and the trip model's
 * ConnectivityState. ONLINE and OFFLINE map to their same-named constants, so a round trip returns
 * the starting value.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.trip.model.ConnectivityState

internal fun ConnectivityEntity.toConnectivityState(): ConnectivityState =
    when (this) {
        ConnectivityEntity.ONLINE -> ConnectivityState.ONLINE
        ConnectivityEntity.OFFLINE -> ConnectivityState.OFFLINE
    }

internal fun ConnectivityState.toEntity(): ConnectivityEntity =
    when (this) {
        ConnectivityState.ONLINE -> ConnectivityEntity.ONLINE
        ConnectivityState.OFFLINE -> ConnectivityEntity.OFFLINE
    }
