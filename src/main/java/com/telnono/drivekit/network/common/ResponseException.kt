/*
 * Carries the details of a failed HTTP exchange as a throwable: the okhttp3 request, the status
 * code and the raw body bytes, with each subclass filling only some of them. Because the class is
 * sealed, a `when` over its five subclasses can be exhaustive.
 */
package com.telnono.drivekit.network.common

import okhttp3.Request

/**
 * code falls back to 0 when a subclass passes none, so 0 means no status was recorded.
 */
sealed class ResponseException(
    val code: Int = 0,
    val request: Request?,
    val body: ByteArray?,
    override val message: String?,
    override val cause: Throwable?
): Throwable(message, cause) {

    class HttpFailure(
        code: Int,
        request: Request?,
        body: ByteArray? = null,
        message: String? = null,
        cause: Throwable? = null
    ): ResponseException(
        code = code,
        request = request,
        body = body,
        message = message,
        cause = cause
    )

    /**
     * Always holds no body and no cause, and its code stays 0.
     */
    class RequestFailure(
        request: Request?,
        message: String? = null
    ): ResponseException(
        request = request,
        body = null,
        message = message,
        cause = null
    )

    /**
     * Unlike HttpFailure, code is optional here and defaults to 0.
     */
    class ResponseCodeFailure(
        request: Request?,
        body: ByteArray? = null,
        message: String? = null,
        cause: Throwable? = null,
        code: Int = 0
    ): ResponseException(
        code = code,
        request = request,
        body = body,
        message = message,
        cause = cause
    )

    /**
     * Code stays 0, so only the request, body, message and cause describe the fault.
     */
    class BodyFailure(
        request: Request?,
        body: ByteArray? = null,
        message: String? = null,
        cause: Throwable? = null
    ): ResponseException(
        request = request,
        body = body,
        message = message,
        cause = cause
    )

    /**
     * Body is always null here and code stays 0.
     */
    class CauseFailure(
        request: Request?,
        message: String? = null,
        cause: Throwable? = null
    ): ResponseException(
        request = request,
        body = null,
        message = message,
        cause = cause
    )
}
