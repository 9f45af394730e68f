/*
 * Mixes a long into a running hash as (Long.valueOf(value).hashCode() + result) * shift, wrapping
 * on int overflow.
 */
package com.telnono.drivekit.bluetooth.multidriver.configuration;

public final class LongHashCombineKt {

	public static final int combineHash(long value, int result, int shift) {
		return (Long.valueOf(value).hashCode() + result) * shift;
	}
}
