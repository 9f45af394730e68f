package com.telnono.drivekit.storage.entities

/**
 * How much of a stored row has reached the backend; [value] is the stored column value, so
 * "state <= UNSENT" in SQL matches only unsent rows.
 */
enum class EntityState(val value: Int) {
    /**
     * Queries using state != SENT also treat PARTIAL rows as unsent.
     */
    UNSENT(0),
    PARTIAL(1),
    SENT(2);

    fun code(): Int = value
}
