package com.belmetor.jooyrcarsdk.modules.networking

/**
 * Outcome of a data API call: the parsed value, or the throwable that ended it.
 */
sealed class Resource {
    /**
     * value is null when the answer had no body.
     */
    data class Success(val value: Any?) : Resource()
    /**
     * For an HTTP error this is a ResponseException.HttpFailure carrying the code.
     */
    data class Failure(val throwable: Throwable?) : Resource()
}
