package com.telnono.octokit.extensions

import com.telnono.octokit.common.now
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 0001-01-01T00:00:00Z: far in the past, yet safe to subtract from now(). */
val Long.Companion.DISTANT_PAST: Long get() = -62_135_596_800_000L

/** 4001-01-01T00:00:00Z: far in the future, yet safe to subtract now() from. */
val Long.Companion.DISTANT_FUTURE: Long get() = 64_092_211_200_000L

/**
 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
 */
private val iso8601Format = object : ThreadLocal<SimpleDateFormat>() {
    // Locale.US keeps the digits ASCII on any device. XXX prints "Z" for a zero offset.
    override fun initialValue() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
}

/** This epoch-millisecond time as ISO-8601 text in the local time zone, e.g. 2024-05-01T08:30:00.000+02:00. */
val Long.iso8601: String
    get() = iso8601Format.get()!!.format(Date(this))

/**
 * The JvmName keeps this apart from the property's getter, which has the same JVM name.
 */
@JvmName("formatIso8601")
fun Long.getIso8601(): String = iso8601

/** True when more than [millis] have passed since this time. */
fun Long.isOlderThan(millis: Long): Boolean = now() - this > millis

/** True once this time has passed. */
val Long.isPast: Boolean get() = this < now()

/**
 * Same clash as formatIso8601, this time with the isPast property's getter.
 */
@JvmName("hasPassed")
fun Long.isPast(): Boolean = isPast

/** True while this time is still to come. */
fun Long.isFuture(): Boolean = this > now()

/** Milliseconds from this time until now. */
val Long.elapsedMillis: Long get() = now() - this
