/*
 * Maps send state between the common model and storage, value for value by name; the two functions
 * are inverses.
 */
package com.telnono.drivekit.storage.entities

import com.telnono.drivekit.common.SendState

/**
 * The when is exhaustive, so a new SendState value must be mapped before this compiles.
 */
fun SendState.toEntitySendState(): EntityState {
    return when (this) {
        SendState.UNSENT -> EntityState.UNSENT
        SendState.PARTIAL -> EntityState.PARTIAL
        SendState.SENT -> EntityState.SENT
    }
}

fun EntityState.toSendState(): SendState {
    return when (this) {
        EntityState.UNSENT -> SendState.UNSENT
        EntityState.PARTIAL -> SendState.PARTIAL
        EntityState.SENT -> SendState.SENT
    }
}
