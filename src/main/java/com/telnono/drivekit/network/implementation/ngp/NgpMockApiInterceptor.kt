/*
 * Stands in for the remote API when enabled. intercept matches each request's path against
 * endpoint names and either builds an in-memory OkHttp Response or throws
 * ResponseException.HttpFailure. The authorization response carries a locally built JWT that
 * expires ten minutes after it is created. checkBearerToken later decodes that token from the
 * Authorization header of command, tag and event requests, so those calls only succeed after the
 * client has authorized. Tag responses list the tag devices held in DeviceRepository and flag the
 * one whose id matches the device id stored in shared preferences.
 */
package com.telnono.drivekit.network.implementation.ngp

import android.util.Base64
import android.content.SharedPreferences
import com.telnono.drivekit.bluetooth.model.DeviceType
import com.telnono.drivekit.di.DriveKitDependencies
import com.telnono.drivekit.di.ScopedKoinComponent
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.common.NetworkInterceptor
import com.telnono.drivekit.network.common.ResponseException
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpAuthorizationResponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpCommandsResponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpRegistrationResponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpUserTagResponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpUserTagsResponse
import com.telnono.drivekit.storage.repository.DeviceRepository
import com.telnono.octokit.common.JwtTokenDecoder
import com.telnono.octokit.common.now
import com.telnono.octokit.extensions.isOnEndpoint
import com.telnono.octokit.propertydelegates.WeakReferenceDelegate
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.koin.core.component.inject
import org.koin.core.scope.Scope

internal class NgpMockApiInterceptor : NetworkInterceptor, ScopedKoinComponent {

    override val scope: Scope
        get() = DriveKitDependencies.getDriveKitScope()

    /**
     * The repository is fetched from the DriveKit Koin scope when the interceptor is constructed.
     * The property is nullable, and when it is null the tag response contains an empty list.
     */
    private val deviceRepository by WeakReferenceDelegate(scope.get<DeviceRepository>())

    /**
     * Moshi is built lazily on the first JSON response. KotlinJsonAdapterFactory is added last, so
     * it serializes the response classes by reflection only when no earlier adapter matches.
     */
    private val moshi by lazy { Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build() }
    private val jwtTokenDecoder by lazy { JwtTokenDecoder() }

    private val sharedPreferences: SharedPreferences by inject(qualifier = DriveKitDependencies.getPlainQualifier())

    // region [Interceptor] Methods

    override var isEnabled: Boolean = false

    /**
     * While disabled, requests are forwarded unchanged to the next interceptor in the chain; while
     * enabled, each API path is answered here and nothing reaches the network.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!isEnabled) return chain.proceed(request)
        // Branches are tested in order, and the first endpoint name that matches decides the
        // response. Commands, tags and events first pass through checkBearerToken, which throws a
        // 401 before any body is built.
        return when {
            request.isOnEndpoint("IoTHubRegistrationCodeServices") -> respondWithRegistration(request)
            request.isOnEndpoint("cumulocity-auth") -> respondWithAuthorization(request)
            request.isOnEndpoint("fw-retriever") -> respondNotImplementedFota(request)
            request.isOnEndpoint("commands") -> checkBearerToken(request).let { respondWithCommands(request) }
            request.isOnEndpoint("tags") -> checkBearerToken(request).let { respondWithUserTags(request) }
            request.isOnEndpoint("events") -> checkBearerToken(request).let { respondWithEmpty(request) }
            else -> respondNotImplemented(request)
        }
    }

    // endregion [Interceptor] Methods

    // region FOTA

    private fun respondNotImplementedFota(request: Request): Response {
        Log.f("NgpMockApiInterceptor missing FOTA implementation", tag = LogTag.API)
        throw ResponseException.HttpFailure(501, request, message = "NgpMockApiInterceptor missing FOTA implementation")
    }

    // endregion [FOTA] Methods

    // region Events - Methods

    private fun respondWithEmpty(request: Request): Response {
        // Events get a 200 response with an empty body typed as JSON, with no model to serialize.
        return Response.Builder()
            .request(request)
            .code(200)
            .protocol(Protocol.HTTP_2)
            .message("OK")
            .body("".toResponseBody("application/json".toMediaTypeOrNull()))
            .addHeader("content-type", "application/json").build()
    }

    // endregion Events - Methods

    // region DM Auth - Methods

    companion object {
        const val MOCK_API_URL = "https://mock.api.telnono.net"
        const val MOCK_DEVICE_ID_KEY = "mock.primary.deviceId"
    }

    private fun respondWithAuthorization(request: Request): Response {
        // runCatching turns any failure while building the token into null, which is then reported
        // as a 500 HttpFailure instead of escaping as a raw exception.
        val jwtToken = runCatching { createJwtToken("8000572452") }.getOrNull()
        if (jwtToken == null) {
            Log.f("Unable to generate token in NgpMockApiInterceptor", tag = LogTag.API)
            throw ResponseException.HttpFailure(500, request, message = "Unable to generate token in NgpMockApiInterceptor")
        }

        val authenticationResponse = NgpAuthorizationResponse(jwtToken, MOCK_API_URL)
        return respondWithJson(authenticationResponse, request)
    }

    // endregion DM Auth - Methods

    // region Registration - Methods

    private fun respondWithRegistration(request: Request): Response {
        val response = NgpRegistrationResponse("device_8000572452", "**********", "8000572452", MOCK_API_URL, "auto")
        return respondWithJson(response, request)
    }

    // endregion Registration - Methods

    // region Commands - Methods

    private fun respondWithCommands(request: Request): Response {
        // The command list is always empty, so a client polling for commands never receives
        // anything to execute.
        val response = NgpCommandsResponse(listOf())
        return respondWithJson(response, request)
    }

    // endregion Commands - Methods

    // region Tag - Methods

    private fun respondWithUserTags(request: Request) : Response {
        // The stored id is read on every request, so changing the preference changes which tag is
        // flagged on the next call.
        val deviceId = sharedPreferences.getString(MOCK_DEVICE_ID_KEY, "")

        val tags = arrayListOf<NgpUserTagResponse>()
        // Each TAG_B810 device becomes one entry, and its flag is true only when its id equals the
        // stored id. For example, stored id "A" with devices "A" and "B" gives A true and B false.
        deviceRepository?.findDevicesByType(DeviceType.TAG_B810)?.let{ devices ->
            tags.addAll(devices.map { NgpUserTagResponse(it.id,(deviceId == it.id)) })
        }

        val response = NgpUserTagsResponse(tags)
        return respondWithJson(response, request)
    }

    // endregion Tag - Methods

    // region Mock API - Methods

    private inline fun <reified ModelType: Any> respondWithJson(model: ModelType?, request: Request): Response {
        // ModelType is reified, so the Moshi adapter is looked up for the compile-time type. A
        // null model still yields status 200, with an empty body.
        val body = model?.let { moshi.adapter(ModelType::class.java).toJson(it).toResponseBody("application/json".toMediaTypeOrNull()) }
        return Response.Builder()
            .request(request)
            .code(200)
            .protocol(Protocol.HTTP_2)
            .message("OK")
            .body(body ?: "".toResponseBody("application/json".toMediaTypeOrNull()))
            .addHeader("content-type", "application/json").build()
    }

    /**
     * Any path not matched above is logged and fails with 501, rather than returning a success.
     */
    private fun respondNotImplemented(request: Request): Response {
        Log.f("NgpMockApiInterceptor missing the implementation", tag = LogTag.API)
        throw ResponseException.HttpFailure(501, request, message = "NgpMockApiInterceptor missing the implementation")
    }

    // endregion Mock API - Methods

    private fun checkBearerToken(request: Request) {
        // This takes the first header named exactly "Authorization" and removes the "Bearer "
        // text. A missing or empty result is rejected with 401 before any decoding.
        val bearerToken = request.headers.firstOrNull { it.first == "Authorization" }?.second?.replace("Bearer ", "")
        if (bearerToken.isNullOrEmpty()) throw ResponseException.HttpFailure(401, request, message = "Bearer token is missing")
        try {
            // Any throwable raised in this block becomes a 401 HttpFailure with the decode
            // message, keeping the original throwable as its cause.
            val jwt = jwtTokenDecoder.decode(bearerToken)
            if (jwt.isExpired) {
                throw ResponseException.HttpFailure(401, request, message = "Bearer token is expired")
            }
        } catch (error: Throwable) {
            throw ResponseException.HttpFailure(401, request, message = "Failed to decode JWT token", cause = error)
        }
    }

    /**
     * expiry is in seconds and defaults to 600. The exp placeholder is replaced by now(),
     * converted from milliseconds to seconds, plus expiry. For example, now() = 5,000 ms gives exp
     * 5 + 600 = 605.
     */
    private fun createJwtToken(sub: String, expiry: Long = 10 * 60): String {
        val body = """
        {
            "sub": "$sub",
            "iss": "'OCTO_TELEMATICS'",
            "exp": 0,
            "tenant": "aaad"
        }
        """.replace("\"exp\": 0", "\"exp\": ${TimeUnit.MILLISECONDS.toSeconds(now()) + expiry}")

        // Only NO_WRAP is set, so the payload stays on one line with no breaks, and it keeps the
        // standard Base64 alphabet and padding.
        val bodyBase64 = Base64.encodeToString(body.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        // A fixed header segment, the encoded payload and an empty signature are joined with dots.
        // This gives the three-part shape that checkBearerToken's decoder parses.
        return "eyJhbGciOiJub25lIn0.$bodyBase64."
    }
}
