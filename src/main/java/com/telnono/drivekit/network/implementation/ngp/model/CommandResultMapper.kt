/*
 * Maps a network command result onto NgpEventType: COMPLETE stays COMPLETE, and FAILURE becomes
 * KO.
 */
package com.telnono.drivekit.network.implementation.ngp.model

import com.telnono.drivekit.network.model.NetworkCommandResult

internal fun NetworkCommandResult.toCommandResult(): NgpEventType =
    when (this) {
        NetworkCommandResult.COMPLETE -> NgpEventType.COMPLETE
        NetworkCommandResult.FAILURE -> NgpEventType.KO
    }
