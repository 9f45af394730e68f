package com.telnono.drivekit.network.model

/**
 * Settings of a [com.telnono.drivekit.network.NetworkService]: who the SDK instance is, and how far
 * its registration with the backend has come.
 */
interface NetworkConfiguration {
    val instanceId: String?
    val activated: Boolean
    /**
     * state tracks the registration steps; activated is kept apart from it.
     */
    val state: NetworkConfigurationState

    /**
     * True while nothing is set.
     */
    val isEmpty: Boolean
}
