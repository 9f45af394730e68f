/*
 * Predicate that keeps crash records whose timestamp is at or before a fixed bound.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.storage.entities.CrashEntity

private class EntityUpperBoundFilter(
    val upperBound: Long
) : (CrashEntity) -> Boolean
{
    // Inclusive comparison: with upperBound 500, a timestamp of 500 is kept and 501 is dropped.
    override operator fun invoke(it: CrashEntity): Boolean = it.timestamp <= upperBound

}
