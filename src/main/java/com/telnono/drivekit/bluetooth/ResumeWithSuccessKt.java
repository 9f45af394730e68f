package com.telnono.drivekit.bluetooth;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResumeWithSuccessKt {
	/**
	 * Completes the callback with a successful Result carrying Unit, for operations that finish
	 * with no value.
	 */
	public static final void resumeWithSuccess(Unit unit, Function1 resumeWith) {
		// Boxing is needed because Function1 takes Object and cannot receive the unboxed inline
		// Result.
		resumeWith.invoke(Result.box_impl(Result.constructor_impl(unit)));
	}
}
