/*
 * Predicate that keeps distraction records stamped no later than a fixed upper bound.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.storage.entities.DistractionEntity

private class BoundaryFilter(
    val upperBound: Long
) : (DistractionEntity) -> Boolean
{
    // The bound is inclusive: with upperBound 1000, timestamp 1000 passes and 1001 fails.
    override operator fun invoke(it: DistractionEntity): Boolean = it.timestamp <= upperBound

}
