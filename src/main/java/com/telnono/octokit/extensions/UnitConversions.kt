/*
 * Converts speeds between m/s and km/h, accelerations from m/s² or thousandths of g, and radians
 * to degrees; Float versions compute in Double and narrow back.
 */
package com.telnono.octokit.extensions

private const val KMH_PER_MS = 3.6
private const val STANDARD_GRAVITY = 9.80665

/**
 * 1 m/s is 3.6 km/h, so 10 m/s gives 36 km/h; Float times Double is a Double, hence toFloat.
 */
fun Float.fromMsToKmh(): Float = (this * KMH_PER_MS).toFloat()

fun Double.fromMsToKmh(): Double = this * KMH_PER_MS

fun Float.fromKmhToMs(): Float = (this / KMH_PER_MS).toFloat()

fun Double.fromKmhToMs(): Double = this / KMH_PER_MS

/** m/s² to g. */
fun Float.fromMs2ToG(): Float = (this / STANDARD_GRAVITY).toFloat()

/**
 * Renamed so its JVM signature doesn't clash with the extension above, which also compiles to a
 * static fromMs2ToG(float).
 */
@JvmName("convertMs2ToG")
fun fromMs2ToG(value: Float): Float = value.fromMs2ToG()

/** Thousandths of g to g. */
fun Double.fromMilliGToG(): Double = this / 1000.0

/** Thousandths of g to m/s². */
fun Double.fromMilliGToMs2(): Double = this * STANDARD_GRAVITY / 1000.0

fun fromRadToDeg(rad: Double): Double = Math.toDegrees(rad)
