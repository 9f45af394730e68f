package com.telnono.octokit.common

/**
 * Keeps the last [capacity] elements added; adding to a full buffer drops the oldest. Thread-safe.
 */
class RingBuffer<T>(private val capacity: Int) {

    /**
     * The initial size only; add keeps the element count at capacity.
     */
    private val buffer = ArrayDeque<T>(capacity)

    init {
        require(capacity > 0) { "capacity must be positive: $capacity" }
    }

    @Synchronized
    fun add(element: T) {
        if (buffer.size == capacity) buffer.removeFirst()
        buffer.addLast(element)
    }

    @Synchronized
    fun addAll(elements: Collection<T>) = elements.forEach(::add)

    @Synchronized
    fun clear() = buffer.clear()

    /** The newest element. */
    val lastOrNull: T?
        @Synchronized get() = buffer.lastOrNull()

    /** A copy of the elements, oldest first. */
    val allElements: List<T>
        /**
         * A copy, so callers can iterate while others add.
         */
        @Synchronized get() = buffer.toList()
}
