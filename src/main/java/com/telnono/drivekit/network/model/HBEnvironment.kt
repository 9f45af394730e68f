/*
 * Heartbeat copy of Environment with the same three constants.
 */
package com.telnono.drivekit.network.model

/**
 * Backend environment as the heartbeat reports it.
 */
enum class HBEnvironment {
    NGP,
    DROVEU,
    DRIVERMATE
}

/**
 * Maps by name; the exhaustive when forces an update for each new Environment.
 */
fun Environment.toHBEnvironment(): HBEnvironment =
    when (this) {
        Environment.NGP -> HBEnvironment.NGP
        Environment.DROVEU -> HBEnvironment.DROVEU
        Environment.DRIVERMATE -> HBEnvironment.DRIVERMATE
    }
