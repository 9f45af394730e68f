/*
 * Kinds of distraction, used as the type of each DroveuDistraction.
 */
package com.telnono.drivekit.network.implementation.droveu.model.request

enum class DroveuDistractionType {
    AWAKE,
    CALL_HANDHELD,
    CALL_HANDSFREE,
    HANDLING,
    UNLOCK
}
