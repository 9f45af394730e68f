/*
 * Binds a service and an anomaly up front so that sendAnomaly can run later as a plain no-argument
 * action.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.network.model.NetworkAnomaly

private class AnomalyReportAction(
    val service: NgpNetworkService,
    val anomaly: NetworkAnomaly
) : () -> Unit
{
    override operator fun invoke() = service.sendAnomaly(anomaly)

}
