/*
 * Rows registered through addTransition gate every transitionTo call, which moves the state, logs
 * the move and returns a timestamped StateTransition2 record. Mutations synchronize on the
 * instance, and state and lastEvent are volatile so unlocked readers see the latest move. reset
 * restores the initial state and clears lastEvent but keeps the rows.
 */
package com.telnono.drivekit.statemachine

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.octokit.common.now

/**
 * A table of allowed moves keyed by source, event and destination. A move with no row throws and
 * leaves the state as it was.
 */
open class StateMachine<S, E>(private val initialState: S, private val logTag: LogTag) {

    private val transitions = mutableSetOf<StateTransition<S, E>>()

    @Volatile
    var state: S = initialState
        private set

    val currentState: S
        get() = state

    @Volatile
    var lastEvent: E? = null
        private set

    @Synchronized
    fun addTransition(transition: StateTransition<S, E>) {
        transitions.add(transition)
    }

    @Synchronized
    fun transitionTo(destination: S, event: E): StateTransition2<S, E> {
        val source = state
        // Data-class equality means a row matches only when source, event and destination are all
        // equal.
        check(StateTransition(source, event, destination) in transitions) {
            "No transition from '$source' to '$destination' on '$event'"
        }
        state = destination
        lastEvent = event
        Log.d("State machine moved '$source' -> '$destination' on '$event'", tag = logTag)
        return StateTransition2(source, event, destination, now())
    }

    @Synchronized
    fun reset() {
        state = initialState
        lastEvent = null
    }
}
