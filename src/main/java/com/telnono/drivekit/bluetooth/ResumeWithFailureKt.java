package com.telnono.drivekit.bluetooth;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;

public final class ResumeWithFailureKt {
	/**
	 * Wraps the throwable as a failed kotlin Result and hands it to the continuation-style
	 * callback, so the waiting side sees it as an exception rather than a value.
	 */
	public static final void resumeWithFailure(Throwable th, Function1 resumeWith) {
		// Result is an inline class, so it must be boxed before it passes through the untyped
		// Function1.
		resumeWith.invoke(Result.box_impl(Result.constructor_impl(ResultKt.createFailure(th))));
	}
}
