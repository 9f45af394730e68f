/*
 * Holds a command id, its result and string extras, whose values may be null, so that
 * sendCommandResult can later run as a no-argument action.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.network.model.NetworkCommandResult

private class ResultSaverAction(
    val service: NgpNetworkService,
    val commandId: String,
    val result: NetworkCommandResult,
    val extras: Map<String, String?>
) : () -> Unit
{
    override operator fun invoke() = service.sendCommandResult(commandId, result, extras)

}
