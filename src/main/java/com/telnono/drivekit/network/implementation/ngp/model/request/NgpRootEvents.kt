package com.telnono.drivekit.network.implementation.ngp.model.request

import com.squareup.moshi.JsonClass

/**
 * Body of an NGP events upload: the events of one device, grouped by kind.
 */
@JsonClass(generateAdapter = true)
class NgpRootEvents(
    val deviceId: String,
    val activations: List<NgpEvent>? = null,
    val alarms: List<NgpEvent>? = null,
    val trips: List<NgpEvent>? = null,
    val events: List<NgpEvent>? = null,
)
