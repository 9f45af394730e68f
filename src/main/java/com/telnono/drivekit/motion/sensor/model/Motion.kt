package com.telnono.drivekit.motion.sensor.model

import com.telnono.octokit.common.TimeIdentifiable

/**
 * All fields are var and feed the generated equals/hashCode, so flipping processed or any reading
 * changes equality and breaks hash-keyed lookups.
 */
internal data class Motion(
    var gx: Double,
    var gy: Double,
    var gz: Double,
    var ma: Int,
    var mx: Double,
    var my: Double,
    var mz: Double,
    var qx: Double,
    var qy: Double,
    var qz: Double,
    var qw: Double,
    var rx: Double,
    var ry: Double,
    var rz: Double,
    var ux: Double,
    var uy: Double,
    var uz: Double,
    var systemUptime: Long,
    var processed: Boolean = false,
    override var timestamp: Long,
): TimeIdentifiable
