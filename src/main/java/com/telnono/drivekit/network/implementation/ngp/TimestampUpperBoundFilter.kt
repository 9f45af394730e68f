/*
 * Predicate that keeps location records whose timestamp does not exceed a fixed bound.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.storage.entities.LocationEntity

private class TimestampUpperBoundFilter(
    val upperBound: Long
) : (LocationEntity) -> Boolean
{
    // Equality passes: with upperBound 300, a timestamp of 300 is kept and 301 is dropped.
    override operator fun invoke(it: LocationEntity): Boolean = it.timestamp <= upperBound

}
