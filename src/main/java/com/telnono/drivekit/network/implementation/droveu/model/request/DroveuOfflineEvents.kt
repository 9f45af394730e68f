/*
 * Request body that carries a list of DroveuOfflineEvent in one object.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

data class DroveuOfflineEvents(
    val events: List<DroveuOfflineEvent>,
)
