package com.telnono.drivekit.statemachine

/**
 * One allowed row of a state machine: from [from], [event] may move to [to].
 */
data class StateTransition<S, E>(val from: S, val event: E, val to: S)
