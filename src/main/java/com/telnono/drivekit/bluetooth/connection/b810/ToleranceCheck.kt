/*
 * Returns true only when p1 is less than 15000 ms from target: with target 100000, 114999 passes
 * and 115000 fails.
 */
package com.telnono.drivekit.bluetooth.connection.b810

import java.util.concurrent.TimeUnit
import kotlin.math.abs

class ToleranceCheck(private val target: Long): (Long) -> Boolean {
    override fun invoke(p1: Long): Boolean {
        return abs(p1 - target) < TimeUnit.SECONDS.toMillis(15L)
    }
}
