package com.telnono.octokit.common

/**
 * A value that stands for a raw value, such as a path for its text or a flag set for its bits.
 */
interface RawRepresentable<T> {
    /**
     * Only read here; getting a value back from a raw one is up to each implementer.
     */
    val rawValue: T
}
