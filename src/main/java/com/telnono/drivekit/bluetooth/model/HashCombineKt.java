/*
 * Mixes a string into a running hash as (value.hashCode() + result) * shift, wrapping on int
 * overflow.
 */
package com.telnono.drivekit.bluetooth.model;

public final class HashCombineKt {

	public static final int combineHash(String value, int result, int shift) {
		return (value.hashCode() + result) * shift;
	}
}
