/*
 * Matches distraction records whose duration is still null; any set duration, including zero,
 * yields false.
 */
package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.storage.entities.DistractionEntity

private object NullFieldFilter : (DistractionEntity) -> Boolean
{
    override operator fun invoke(it: DistractionEntity): Boolean = it.duration == null

}
