/*
 * Immutable single-sensor reading with up to four float components, accuracy and uptime, whose
 * timestamp satisfies TimeIdentifiable.
 */
package com.telnono.drivekit.motion.sensor.model

import com.telnono.octokit.common.TimeIdentifiable

/**
 * Omitted components and accuracy default to zero, so they look the same as a real zero reading.
 */
data class SensorInfo(
    val sensorX: Float = 0f,
    val sensorY: Float = 0f,
    val sensorZ: Float = 0f,
    val sensorW: Float = 0f,
    val accuracy: Int = 0,
    val systemUptime: Long,
    val processed: Boolean = false,
    override val timestamp: Long,
    val locationTimestampChanged: Boolean = false
): TimeIdentifiable
