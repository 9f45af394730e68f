/*
 * Predicate that matches a proximity entry whose device equals the target entry's device. All
 * other fields of both entries are ignored.
 */
package com.telnono.drivekit.bluetooth.manager

import com.telnono.drivekit.bluetooth.multidriver.model.ProximityInfo

class MatchDriverIdFilter(private val target: ProximityInfo) : (ProximityInfo) -> Boolean {

    override fun invoke(other: ProximityInfo): Boolean {
        return other.device == target.device
    }

}
