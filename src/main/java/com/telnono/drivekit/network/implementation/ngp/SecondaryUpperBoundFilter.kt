/*
 * Predicate that keeps event records stamped at or before a fixed upper bound.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.storage.entities.EventEntity

private class SecondaryUpperBoundFilter(
    val upperBound: Long
) : (EventEntity) -> Boolean
{
    // Inclusive: upperBound 2000 keeps timestamp 2000 and rejects 2001.
    override operator fun invoke(it: EventEntity): Boolean = it.timestamp <= upperBound

}
