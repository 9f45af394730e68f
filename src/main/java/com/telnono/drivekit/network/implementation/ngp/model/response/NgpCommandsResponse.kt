/*
 * Wraps the list of commands waiting for the device.
 */
package com.telnono.drivekit.network.implementation.ngp.model.response

data class NgpCommandsResponse(
    val commands: List<NgpCommandResponse>,
)
