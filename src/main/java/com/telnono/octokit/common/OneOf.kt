package com.telnono.octokit.common

/**
 * True when this value equals one of [values].
 */
fun <T> T.oneOf(vararg values: T): Boolean = values.contains(this)

/**
 * The JvmName keeps this overload apart from the vararg one, whose JVM signature also takes an
 * array.
 */
@JvmName("oneOfArray")
infix fun <T> T.oneOf(values: Array<out T>): Boolean = values.contains(this)
