package com.telnono.drivekit.network.extensions

import com.telnono.octokit.common.RawRepresentable
import okhttp3.HttpUrl

/**
 * True when the URL's path ends with the segments of [endpoint]. Segments of the endpoint made of
 * digits only are identifiers and match any segment.
 */
internal fun HttpUrl.matches(endpoint: RawRepresentable<String>): Boolean {
    val expected = endpoint.rawValue.substringBefore('?').trim('/').split('/').filter { it.isNotEmpty() }
    val actual = pathSegments.filter { it.isNotEmpty() }
    // An endpoint with no segments never matches.
    if (expected.isEmpty() || actual.size < expected.size) return false
    // Only the URL's last segments are compared. For example, trips/12/stop matches a path ending
    // in trips/987/stop, because 12 is digits only.
    return expected.zip(actual.takeLast(expected.size)).all { (segment, value) ->
        segment == value || segment.all { it.isDigit() }
    }
}
