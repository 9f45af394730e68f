package com.telnono.octokit.extensions

/**
 * Consecutive, non-overlapping chunks of [size] elements; when [sliding], a window of up to [size]
 * elements starts at each element instead, so there are as many windows as elements.
 */
fun <T> List<T>.windows(size: Int, sliding: Boolean = false): List<List<T>> =
    if (sliding) windowed(size, 1, partialWindows = true) else windowed(size, size)

/** Each element paired with the next one. */
fun <T> List<T>.pairs(): List<Pair<T, T>> = zipWithNext()

/**
 * Keeps the first element, then each element for which [predicate] holds against the last element
 * kept.
 */
fun <T> Iterable<T>.dropped(predicate: (previous: T, current: T) -> Boolean): List<T> {
    val kept = mutableListOf<T>()
    for (element in this) {
        // Compares with the last kept element, not the previous input: with current - previous >=
        // 10, [0, 5, 12, 15, 22] keeps [0, 12, 22].
        if (kept.isEmpty() || predicate(kept.last(), element)) kept.add(element)
    }
    return kept
}

/** The elements matching [predicate], and whether any element was left out. */
fun <T> Iterable<T>.filtered(predicate: (T) -> Boolean): Pair<List<T>, Boolean> {
    val (kept, left) = partition(predicate)
    // True when at least one element failed; empty input gives an empty list and false.
    return Pair(kept, left.isNotEmpty())
}

/** The elements matching [predicate], and the others. */
fun <T> Iterable<T>.partitioned(predicate: (T) -> Boolean): Pair<List<T>, List<T>> = partition(predicate)

/** True when this and [other] share an element. */
fun <T> Iterable<T>.containsOneOf(other: Iterable<T>): Boolean {
    // The set is built once, so each element is looked up by hash instead of scanning other.
    val others = other.toSet()
    return any { it in others }
}

/** The arrays at [indices] joined end to end. */
fun List<ByteArray>.join(indices: IntRange): ByteArray {
    // slice throws IndexOutOfBoundsException when indices reach past the list.
    val arrays = slice(indices)
    // Sized to the total; arrays of 2 and 3 bytes give 5, the second copied at offset 2.
    val joined = ByteArray(arrays.sumOf { it.size })
    var offset = 0
    for (array in arrays) {
        array.copyInto(joined, offset)
        offset += array.size
    }
    return joined
}
