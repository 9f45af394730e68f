/*
 * Lists the kinds of driver distraction; all() returns every constant as a new list, in
 * declaration order.
 */
package com.telnono.drivekit.distractions.model

/**
 * Kinds of driver distraction.
 */
enum class DistractionType {
    AWAKE,
    CALL_HANDHELD,
    CALL_HANDSFREE,
    HANDLING,
    UNLOCK;

    companion object {
        fun all(): List<DistractionType> = entries.toList()
    }
}
