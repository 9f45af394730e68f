/*
 * Three levels of consumption, in order: LOW, MEDIUM, HIGH.
 */
package com.telnono.drivekit.trip.model

enum class ConsumptionLevel {
    LOW,
    MEDIUM,
    HIGH
}
