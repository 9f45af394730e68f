package com.telnono.drivekit.common;

public final class CompositeKeyKt {

	/**
	 * Packs three ids into decimal slots: actor 7, coordinate 3 and avatar 5 give 70305. A null
	 * coordinate or avatar counts as 0. Ids of 100 or more spill into the next slot and can
	 * collide.
	 */
	public static final long buildKey(long actorId, Identifiable coordinate, Identifiable avatar){
		return actorId * 10000
				+ (coordinate != null ? coordinate.getId() : 0) * 100
				+ (avatar != null ? avatar.getId() : 0);
	}

	// Bits 2 and 4 of the mask leave the matching argument at its default of null.
	public static long buildKey$default(long actorId, Identifiable coordinate, Identifiable avatar, int mask, Object marker) {
		// Bit 1 is skipped because actorId is a primitive with no default.
		if ((mask & 2) != 0) {
			coordinate = null;
		}
		if ((mask & 4) != 0) {
			avatar = null;
		}
		return buildKey(actorId, coordinate, avatar);
	}
}
