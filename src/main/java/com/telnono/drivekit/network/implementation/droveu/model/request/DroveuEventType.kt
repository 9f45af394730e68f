/*
 * Kinds of driving event, the type of online and offline events.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

enum class DroveuEventType {
    ACCELERATION,
    BRAKING,
    CORNERING
}
