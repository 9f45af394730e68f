package com.telnono.drivekit.network.common

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.implementation.droveu.DroveuPath
import com.telnono.drivekit.network.implementation.ngp.ApiPath
import com.telnono.drivekit.network.implementation.ngp.model.request.NgpRootEventsJsonAdapter
import com.telnono.octokit.common.ContentEncoding
import com.telnono.octokit.common.RawRepresentable
import com.telnono.octokit.common.formatBytes
import com.telnono.octokit.extensions.contentEncoding
import com.telnono.octokit.extensions.isOnEndpoint
import com.telnono.octokit.extensions.ungzip
import com.squareup.moshi.Moshi
import com.telnono.drivekit.network.extensions.isPrintable
import com.telnono.drivekit.network.extensions.matches
import java.io.IOException
import kotlin.math.min
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject

/**
 * Logs API requests and responses.
 * Requests and responses are logged at verbose level; unsuccessful responses are logged as
 * warnings unless they are expected errors.
 * Failure to invoke [Interceptor.Chain.proceed] is logged at verbose level and rethrown.
 */
class LoggingInterceptor : Interceptor {

    // endpoints whose error responses with a blank body are not logged as warnings
    var ignoredEndpoints: List<RawRepresentable<String>> = listOf(
        ApiPath.EventsPath(),
        DroveuPath.ProfilePath(),
        DroveuPath.SettingsPath(),
        DroveuPath.QueryPath("1337", 1337, 1337),
        DroveuPath.UserPath(1337),
        DroveuPath.VehiclePath(1337),
        DroveuPath.StatusPath(),
        DroveuPath.SummaryPath(),
        DroveuPath.ListPath(),
        DroveuPath.DetailPath(1337)
    )
    /**
     * A response counts as an expected error only when its body is null or blank and its URL
     * matches one of ignoredEndpoints; any non-blank body is always treated as unexpected.
     */
    fun isExpectedError(response: Response, responseBody: String?): Boolean {
        if (responseBody.isNullOrBlank().not()) {
            return false
        }
        return ignoredEndpoints.any { endpoint ->
            response.request.url.matches(endpoint)
        }
    }

    /**
     * Response bodies from these two endpoints are never written to the log; their status line is
     * still logged.
     */
    fun isLoggableEndpoint(response: Response): Boolean {
        return !(
            response.request.isOnEndpoint("cumulocity-auth") ||
            response.request.isOnEndpoint("IoTHubRegistrationCodeServices")
        )
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val url = request.url.toString()
        val method = request.method

        var errorMessage = "API CALL [METHOD: $method, URL: $url]"
        var requestMessage = "API CALL [METHOD: $method, URL: $url"

        val requestBody = request
            .body
            ?.let { body ->
                val requestBodyUngzipped = if (request.contentEncoding() == ContentEncoding.GZIP) {
                    // If ungzipping fails, the compressed body is used instead and a warning is
                    // logged; the request itself is never changed here.
                    runCatching {
                        body.ungzip()
                    }.getOrElse {
                        Log.w("Failed to ungzip the request body", throwable = it, tag = LogTag.API)
                        body
                    }
                } else {
                    body
                }

                val buffer = Buffer()
                requestBodyUngzipped.writeTo(buffer)
                // The buffer is closed before it is read; the readString call below relies on the
                // data already copied into it.
                buffer.close()
                (if (buffer.isPrintable()) {
                    val charset = requestBodyUngzipped.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                    buffer.readString(charset).also {
                        // Only the first 1,200 characters go into the message. The full string is
                        // kept in requestBody for the events parsing below.
                        val trimmedBody = it.substring(0, min(it.length, 1_200))
                        if (trimmedBody.isNotEmpty()) {
                            requestMessage += ", BODY: $trimmedBody"
                        }
                    }
                } else {
                    // Non-printable bodies, such as binary payloads, give a null requestBody, so
                    // the events context below is also skipped.
                    null
                }).also {
                    val size = body.contentLength()
                    // contentLength is -1 when the size is unknown, so the size is only added for
                    // known lengths. It is the length of the original body, which may be
                    // compressed.
                    if (size >= 0) {
                        val humanReadableSize = size.formatBytes()
                        requestMessage += ", SIZE: $humanReadableSize"
                    }
                }
            }

        requestMessage += "]"
        Log.v(errorMessage, requestMessage, tag = LogTag.API)

        return try {
            val response = chain.proceed(request)

            errorMessage = "API CALL DONE [METHOD: $method, URL: $url, CODE: ${response.code}]"
            var responseMessage = "API CALL DONE [METHOD: $method, URL: $url, CODE: ${response.code}"

            val mediaType = response.body?.contentType()
            // Reading string() consumes the one-shot body. This is why a new response is built
            // below with the same text and media type.
            val responseBody = response.body?.string()

            // Try to add the context of the first event to the log if the request body holds events
            if (requestBody != null) {
                // Any parse failure is ignored, so request bodies that are not events never break
                // logging or the call.
                runCatching {
                    val moshi = Moshi.Builder().build()

                    val rootEvents = NgpRootEventsJsonAdapter(moshi).fromJson(requestBody)
                    val context = rootEvents
                        ?.trips
                        ?.firstOrNull()
                        ?.context
                    if (rootEvents != null && context != null) {
                        val contextJson = JSONObject()
                        context.forEach {
                            contextJson.put(it.key, it.value)
                        }
                        responseMessage += ", CONTEXT: $contextJson"
                    }
                }
            }

            // The body is only added when it is non-empty. An empty string is still passed on in
            // the rebuilt response.
            if (isLoggableEndpoint(response) && responseBody.isNullOrEmpty().not()) {
                responseMessage += ", BODY: $responseBody"
                response.body?.contentLength()?.also { size ->
                    if (size >= 0) {
                        val humanReadableSize = size.formatBytes()
                        responseMessage += ", SIZE: $humanReadableSize"
                    }
                }
            }

            responseMessage += "]"

            // Successful responses and expected errors are logged at verbose level; all others are
            // logged as warnings.
            if (response.isSuccessful || isExpectedError(response, responseBody)) {
                Log.v(errorMessage, responseMessage, tag = LogTag.API)
            } else {
                Log.w(errorMessage, responseMessage, tag = LogTag.API)
            }

            // Rebuilds the response with the buffered body, so callers can still read it after
            // string() consumed the original.
            response
                .newBuilder()
                .body(responseBody?.toResponseBody(mediaType))
                .build()
        } catch (t: Throwable) {
            errorMessage = "API CALL ERROR [METHOD: $method, URL: $url, MESSAGE: ${t.message}]"

            val stackTrace = t.stackTraceToString()
            val stackTraceMessage = "API CALL ERROR [METHOD: $method, URL: $url, MESSAGE: ${t.message}, STACKTRACE: $stackTrace]"

            Log.v(errorMessage, stackTraceMessage, tag = LogTag.API)
            // The failure is logged and rethrown unchanged, so callers see the original exception
            // type.
            throw t
        }
    }
}
