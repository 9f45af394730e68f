package com.telnono.drivekit.devicestate;

import kotlin.Result;
import kotlin.ResultKt;

/**
 * The Java adapters hand kotlin Results over as their raw values (what ResultKt.createFailure and
 * the @JvmName'd BaseDeviceState helpers give), which Kotlin code can neither read nor make; these
 * do both.
 */
public final class RawResult {

    private RawResult() {
    }

    /**
     * The exception of a failed Result's raw value; null for a success.
     */
    public static Throwable exceptionOf(Object raw) {
        // Result.Failure is how a failed Result is held in raw form; any other object is a success
        // value.
        return raw instanceof Result.Failure ? ((Result.Failure) raw).exception : null;
    }

    /**
     * The raw value of a Result failed with the exception.
     */
    public static Object failure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
