@file:JvmName("CompositeKeyKt")

package com.telnono.drivekit.common

/**
 * Packs three ids into decimal slots: priority 7, type 3 and sub-type 5 give 70305. A null type
 * or sub-type counts as 0. Ids of 100 or more spill into the next slot and can collide.
 */
fun buildKey(priority: Long, ngpTripType: Identifiable? = null, subType: Identifiable? = null): Long {
	// Long arithmetic; a priority above about 9.2e14 overflows.
	return priority * 10000 +
			(ngpTripType?.id ?: 0) * 100 +
			(subType?.id ?: 0)
}
