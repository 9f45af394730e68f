package com.telnono.octokit.common

/**
 * Something that happened at [timestamp] (epoch milliseconds).
 */
interface TimeIdentifiable {
    /**
     * Epoch millis, comparable with now() from this package.
     */
    val timestamp: Long
}
