package com.telnono.drivekit.statemachine

/**
 * A move the state machine made, or one read back from storage.
 */
data class StateTransition2<S, E>(val source: S, val event: E, val destination: S, val timestamp: Long)
