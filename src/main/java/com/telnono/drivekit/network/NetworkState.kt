package com.telnono.drivekit.network

/**
 * State of a [NetworkService]: stopped, running between synchronizations, or synchronizing.
 */
enum class NetworkState {
    STOPPED,
    RUNNING,
    /**
     * Entered from RUNNING for one synchronization, then set back to RUNNING.
     */
    SYNCHRONIZING
}
