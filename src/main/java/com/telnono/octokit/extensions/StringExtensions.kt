package com.telnono.octokit.extensions

/**
 * Replaces every character but the first [keepStart] and the last [keepEnd] with [mask]; a string
 * too short to keep both ends is masked whole.
 */
fun String.anonymize(mask: String, keepStart: Int, keepEnd: Int): String =
    if (length <= keepStart + keepEnd) {
        // For example, "abc" with keepStart 2 and keepEnd 2 becomes three masks, so no character
        // shows.
        mask.repeat(length)
    } else {
        // For example, "12345678" with mask "*", 2 and 2 gives "12****78". A mask longer than one
        // character makes the result longer than the input.
        take(keepStart) + mask.repeat(length - keepStart - keepEnd) + takeLast(keepEnd)
    }

/** The first [length] characters, or the whole string when shorter. */
fun String.prefix(length: Int): String = take(length)

/** The last [length] characters, or the whole string when shorter. */
fun String.suffix(length: Int): String = takeLast(length)
