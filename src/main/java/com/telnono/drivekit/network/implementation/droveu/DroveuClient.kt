/*
 * Builds, sends and checks JSON requests to the Droveu API on the calling thread. Each public call
 * maps to one path and HTTP method, and all of them go through buildRequest, which validates the
 * configuration and serializes the body with Moshi, then through execute, which runs the call and
 * turns an unsuccessful status into ResponseException.HttpFailure. Only startTrip reads the
 * answer, decoding the backend trip id. The HTTP client and the Moshi instance are created lazily
 * on first use and shared by all calls.
 */
package com.telnono.drivekit.network.implementation.droveu

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.NetworkException
import com.telnono.drivekit.network.common.LoggingInterceptor
import com.telnono.drivekit.network.common.ResponseException
import com.telnono.drivekit.network.implementation.droveu.model.DroveuConfiguration
import com.telnono.drivekit.network.implementation.droveu.model.DroveuError
import com.telnono.drivekit.network.implementation.droveu.model.DroveuTripStartResponse
import com.telnono.drivekit.network.implementation.droveu.model.DroveuTripStateAdapter
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuBleActivation
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuBleAnomaly
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuCrash
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuDistraction
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuDistractionClosure
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuOfflineEvents
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuProfileActivation
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuTripPoints
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuTripStart
import com.telnono.drivekit.network.implementation.droveu.model.request.DroveuTripStop
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.drivekit.utils.UserAgentBuilder
import com.telnono.octokit.extensions.authBasic
import com.telnono.octokit.extensions.url
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Blocking calls to the Droveu API, authenticated with the instance id and password of the
 * configuration. [requestInterceptor], when given, sees every request after logging.
 */
internal open class DroveuClient(private val requestInterceptor: Interceptor? = null) {

    /**
     * Interceptors run in the order added: the header interceptor comes first, so the logging
     * interceptor and the optional requestInterceptor see Accept and User-Agent on every request.
     * Connect, read and write timeouts are all 30 seconds.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val userAgent = UserAgentBuilder().buildUserAgent(mapOf("DriveKit" to DeviceCapabilities.getSdkVersionName()))
                // The User-Agent is rebuilt for each request from the SDK version name, and header
                // replaces any value the request already had.
                chain.proceed(
                    chain.request().newBuilder()
                        .header("Accept", "application/json")
                        .header("User-Agent", userAgent)
                        .build()
                )
            }
            .addInterceptor(LoggingInterceptor())
            .apply { requestInterceptor?.let { addInterceptor(it) } }
            .build()
    }

    private val moshi: Moshi by lazy {
        // DroveuTripStateAdapter is consulted before the reflective Kotlin factory added with
        // addLast, so it takes precedence for the types it handles.
        Moshi.Builder().add(DroveuTripStateAdapter).addLast(KotlinJsonAdapterFactory()).build()
    }

    fun activateProfile(configuration: DroveuConfiguration, activation: DroveuProfileActivation) {
        send("POST", configuration, DroveuPath.ProfilePath(), activation)
    }

    fun activateDevice(configuration: DroveuConfiguration, activation: DroveuBleActivation) {
        send("POST", configuration, DroveuPath.DevicesPath(), activation)
    }

    fun reportAnomaly(configuration: DroveuConfiguration, anomaly: DroveuBleAnomaly) {
        send("POST", configuration, DroveuPath.AnomaliesPath(), anomaly)
    }

    /**
     * @return the trip's id on the backend
     */
    fun startTrip(configuration: DroveuConfiguration, start: DroveuTripStart): Long {
        val request = buildRequest("POST", configuration, DroveuPath.TripStartPath(), start)
        val body = execute(request)
        return try {
            // A missing body (execute returns null for blank text), a JSON null, or a reply the
            // reflective adapter cannot map to a non-null tripId all end as JsonDataException,
            // which is rewrapped as BodyFailure carrying the raw body.
            body?.let { moshi.adapter(DroveuTripStartResponse::class.java).fromJson(it) }?.tripId
                ?: throw JsonDataException("Cannot decode data model: ${DroveuTripStartResponse::class.java}")
        } catch (e: JsonDataException) {
            throw ResponseException.BodyFailure(request, body?.toByteArray(), cause = e)
        }
    }

    fun sendTripPoints(configuration: DroveuConfiguration, tripId: Long, points: DroveuTripPoints) {
        send("POST", configuration, DroveuPath.TripPointsPath(tripId), points)
    }

    fun sendEvents(configuration: DroveuConfiguration, tripId: Long, events: DroveuOfflineEvents) {
        send("POST", configuration, DroveuPath.TripEventsPath(tripId), events)
    }

    fun sendCrash(configuration: DroveuConfiguration, tripId: Long, crash: DroveuCrash) {
        send("POST", configuration, DroveuPath.TripCrashesPath(tripId), crash)
    }

    /**
     * Creates or replaces the distraction [distractionId] of the trip.
     */
    fun sendDistraction(configuration: DroveuConfiguration, tripId: Long, distractionId: Long, distraction: DroveuDistraction) {
        send("PUT", configuration, DroveuPath.TripDistractionPath(tripId, distractionId), distraction)
    }

    fun closeDistraction(configuration: DroveuConfiguration, tripId: Long, distractionId: Long, closure: DroveuDistractionClosure) {
        // Same path as sendDistraction; only the method differs, PATCH instead of PUT.
        send("PATCH", configuration, DroveuPath.TripDistractionPath(tripId, distractionId), closure)
    }

    fun stopTrip(configuration: DroveuConfiguration, tripId: Long, stop: DroveuTripStop) {
        send("POST", configuration, DroveuPath.TripStopPath(tripId), stop)
    }

    private fun <T : Any> send(method: String, configuration: DroveuConfiguration, path: DroveuPath, body: T) {
        // The response body is discarded; failures surface only as exceptions from buildRequest or
        // execute.
        execute(buildRequest(method, configuration, path, body))
    }

    @Throws(NetworkException.ConfigFault::class)
    private fun <T : Any> buildRequest(method: String, configuration: DroveuConfiguration, path: DroveuPath, body: T): Request {
        // These checks run before any serialization or network work; a null or blank serverUrl,
        // username or password fails with ConfigFault and nothing is sent.
        val serverUrl = configuration.serverUrl?.takeIf { it.isNotBlank() }
            ?: throw NetworkException.ConfigFault("Missing 'serverUrl' in Droveu configuration")
        val username = configuration.username?.takeIf { it.isNotBlank() }
            ?: throw NetworkException.ConfigFault("Missing 'username' in Droveu configuration")
        val password = configuration.password?.takeIf { it.isNotBlank() }
            ?: throw NetworkException.ConfigFault("Missing 'password' in Droveu configuration")
        // Each part loses its surrounding slashes and the parts are joined with one slash, so
        // "host/" and "/api/" become "host/api"; a null or blank basePath leaves only the server
        // URL with its trailing slashes trimmed.
        val baseUrl = listOfNotNull(serverUrl, configuration.basePath?.takeIf { it.isNotBlank() })
            .joinToString("/") { it.trim('/') }
        @Suppress("UNCHECKED_CAST")
        val json = moshi.adapter(body.javaClass as Class<T>).toJson(body)
        // App-Name is only added when appName is non-null; a blank name is still sent.
        return Request.Builder()
            .url(baseUrl, path)
            .authBasic(username, password)
            .apply { configuration.appName?.let { header("App-Name", it) } }
            .method(method, json.toRequestBody(JSON))
            .build()
    }

    /**
     * @return the response body, null when empty
     * @throws ResponseException.HttpFailure for an unsuccessful status, with the backend's error
     * message when it sent one
     */
    private fun execute(request: Request): String? {
        // use closes the response on every path, including the throw below; an I/O failure of the
        // call itself propagates from execute as an IOException, not as ResponseException.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string()
            if (!response.isSuccessful) {
                // The error body is parsed leniently: blank, non-JSON or unmappable content yields
                // null, and the exception then falls back to the HTTP reason phrase.
                val error = body?.takeIf { it.isNotBlank() }?.let {
                    runCatching { moshi.adapter(DroveuError::class.java).fromJson(it) }.getOrNull()
                }
                Log.d("Droveu call failed with ${response.code}: ${error?.errorCode} ${error?.message}", tag = LogTag.API)
                throw ResponseException.HttpFailure(response.code, request, body?.toByteArray(), error?.message ?: response.message)
            }
            // A blank successful body counts as no body, so callers only ever see null or
            // non-blank text.
            return body?.takeIf { it.isNotBlank() }
        }
    }

    companion object {
        /**
         * One shared content type for every request body built in buildRequest.
         */
        private val JSON = "application/json".toMediaType()
    }
}
