/*
 * Rounds a Double through its decimal string form, and a negative decimal count is treated as
 * zero.
 */
package com.telnono.drivekit.extensions

import java.math.BigDecimal
import java.math.RoundingMode

internal fun Double.roundTo(decimals: Int, roundingMode: RoundingMode): Double =
    BigDecimal(this.toString())
        .setScale(maxOf(0, decimals), roundingMode)
        .toDouble()
