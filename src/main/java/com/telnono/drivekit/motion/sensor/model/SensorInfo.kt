package com.telnono.drivekit.motion.sensor.model

import com.telnono.octokit.common.TimeIdentifiable

/**
 * Immutable; readings and accuracy default to zero, so only systemUptime and timestamp are
 * required.
 */
internal data class SensorInfo(
    val x: Float = 0f,
    val y: Float = 0f,
    val z: Float = 0f,
    val w: Float = 0f,
    val accuracy: Int = 0,
    val systemUptime: Long,
    val processed: Boolean = false,
    override val timestamp: Long
): TimeIdentifiable
