/*
 * A tag's anomalies at one moment, as reported to Droveu.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

data class DroveuBleAnomaly(
    val timestamp: Long,
    val anomalyTypes: MutableList<DroveuBleAnomalyType>,
    val device: DroveuBle,
)
