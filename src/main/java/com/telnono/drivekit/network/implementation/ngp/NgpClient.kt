package com.telnono.drivekit.network.implementation.ngp

import com.telnono.drivekit.logger.Log
import com.telnono.drivekit.logger.LogTag
import com.telnono.drivekit.network.common.LoggingInterceptor
import com.telnono.drivekit.network.common.NetworkInterceptor
import com.telnono.drivekit.network.common.ResponseException
import com.telnono.drivekit.network.implementation.ngp.model.request.NgpRootEvents
import com.telnono.drivekit.network.implementation.ngp.model.NgpStatusAdapter
import com.telnono.drivekit.network.implementation.ngp.model.NgpSubTypeAdapter
import com.telnono.drivekit.network.implementation.ngp.model.NgpTripEndCauseAdapter
import com.telnono.drivekit.network.implementation.ngp.model.NgpTypeAdapter
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpAuthorizationResponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpCommandResponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpCommandsResponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpRegistrationResponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpSendEventsReponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpUserTagResponse
import com.telnono.drivekit.network.implementation.ngp.model.response.NgpUserTagsResponse
import com.telnono.drivekit.utils.DeviceCapabilities
import com.telnono.drivekit.utils.UserAgentBuilder
import com.telnono.octokit.extensions.addQueryParameter
import com.telnono.octokit.extensions.anonymize
import com.telnono.octokit.extensions.authBasic
import com.telnono.octokit.extensions.authBearerToken
import com.telnono.octokit.extensions.post
import com.telnono.octokit.extensions.url
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * This class provides methods to communicate with the NGP API
 */
internal open class NgpClient(val requestInterceptor: NetworkInterceptor = NgpMockApiInterceptor()) {

    /**
     * The internal callback
     */
    private var callback: WeakReference<NgpCallback>? = null

    /**
     * The HTTP client, responsible for performing requests
     */
    private val httpClientLazy = lazy {
        // Built lazily on first use; the interceptors read the callback field per request, so
        // setCallback after construction still takes effect.
        OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(object : Interceptor {
                    @Throws(IOException::class)
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val originalRequest = chain.request()
                        val finalRequest = originalRequest.newBuilder()
                        val properties: MutableMap<String, String> = mutableMapOf(
                                Pair("DriveKit", DeviceCapabilities.getSdkVersionName()))

                        // The callback is held weakly and read on every request, so once the
                        // delegate is collected the InstanceId property and extra headers are
                        // silently left out.
                        callback?.get()?.instanceId(this@NgpClient)?.let {
                            properties["InstanceId"] = it
                        }

                        // OkHttp reports an unknown body length as -1, which would then appear as
                        // "-1" in the User-Agent properties; requests without a body add no
                        // ContentLength entry.
                        originalRequest.body?.contentLength()?.let {
                            properties["ContentLength"] = it.toString()
                        }

                        val userAgent = UserAgentBuilder().buildUserAgent(properties)

                        finalRequest.header("Accept", "application/json")
                        finalRequest.header("User-Agent", userAgent)

                        // These headers are applied after Accept and User-Agent, and header()
                        // replaces any existing value, so the callback can override either
                        // default.
                        callback?.get()?.additionalHeaders(this@NgpClient)?.let {
                            for ((key, value) in it) {
                                finalRequest.header(key, value)
                            }
                        }

                        return chain.proceed(finalRequest.build())
                    }
                })
                .addInterceptor(LoggingInterceptor())
                .addInterceptor(requestInterceptor)
                .eventListener(object : EventListener() {
                    // Request and response bodies are reported separately, so one call can produce
                    // two onBytesTransferred notifications.
                    @Suppress("NewApi")
                    override fun requestBodyEnd(call: Call, byteCount: Long) {
                        callback?.get()?.onBytesTransferred(this@NgpClient, byteCount)
                    }

                    @Suppress("NewApi")
                    override fun responseBodyEnd(call: Call, byteCount: Long) {
                        callback?.get()?.onBytesTransferred(this@NgpClient, byteCount)
                    }
                })
                .build()
    }

    /**
     *  JSON coder and decoder
     */
    private val moshiLazy = lazy {
        // The base instance holds only the enum-like adapters; each call derives a builder with
        // KotlinJsonAdapterFactory added, leaving this shared instance unchanged.
        Moshi.Builder()
                .add(NgpStatusAdapter)
                .add(NgpSubTypeAdapter)
                .add(NgpTripEndCauseAdapter)
                .add(NgpTypeAdapter)
                .build()
    }

    /**
     * The HTTP client, responsible for performing requests
     */
    private val httpClient by httpClientLazy

    /**
     *  JSON coder and decoder
     */
    private val moshi by moshiLazy

    /**
     * Returns whether the current client is enabled or not
     */
    val isEnabled get() = requestInterceptor.isEnabled

    /**
     * Performs a request to the remote server in order to create an access token, related to the user with the provided credentials
     *
     * @param authorizationUrl the base URL of the remote server
     * @param username The username's login
     * @param password The user's password
     * @param deviceId The device's ID
     * @throws ResponseException
     * @return a NgpAuthorizationResponse containing the access token.
     */
    open fun authorize(authorizationUrl: String, username: String, password: String, deviceId: String): NgpAuthorizationResponse {
        Log.d("Requesting token with username='${username.anonymize("*", 4, 3)}', password='${password.anonymize("*", 2, 2)}', deviceId='$deviceId'", tag = LogTag.API)

        val request = Request.Builder().
                url(authorizationUrl, ApiPath.AuthPath(deviceId)).
                authBasic(username, password).
                build()

        // execute() is synchronous and blocks the calling thread until the response arrives or a
        // 30-second timeout expires.
        val response = httpClient.newCall(request).execute()

        response.checkResponse(request)

        // use() closes the body after reading it once as a string; the body cannot be read again
        // afterwards.
        val responseData = response.body?.use { it.string() }

        // An empty or whitespace-only body is reported as a request failure rather than a decoding
        // failure.
        if (responseData.isNullOrBlank()) {
            throw ResponseException.RequestFailure(response.request)
        }

        // A JSON null literal decodes to null and is rethrown as JsonDataException, so it ends up
        // as BodyFailure like any other malformed payload.
        return try {
            moshi.newBuilder().add(KotlinJsonAdapterFactory()).build().adapter(NgpAuthorizationResponse::class.java).fromJson(responseData)
                    ?: throw JsonDataException("Cannot decode data model: ${NgpAuthorizationResponse::class.java}")
        } catch (e: JsonDataException) {
            // The raw body bytes are kept on the exception so the undecodable payload can be
            // inspected.
            throw ResponseException.BodyFailure(response.request, responseData.toByteArray(), cause = e)
        }
    }

    /**
     * Performs a request to the remote server in order to download a firmware update
     *
     * @param authorizationUrl the base URL of the remote server
     * @param username the remote server username
     * @param password the remote server password
     * @param sensorModel the target sensor type
     * @param sensorVersion the firmware version to download
     * @param localUrl the local path of the downloaded file
     */
    open fun downloadFirmware(authorizationUrl: String, username: String, password: String, sensorModel: String, sensorVersion: String, localUrl: String) {
        Log.d("Downloading firmware for '$sensorModel:$sensorVersion' with username '$username', password '${password.anonymize("*", 2, 2)}'", tag = LogTag.API)

        val request = Request.Builder().
                url(authorizationUrl, ApiPath.FirmwareUpdatePath(sensorModel, sensorVersion)).
                authBasic(username, password).
                build()

        val response = httpClient.newCall(request).execute()

        response.checkResponse(request)

        val body = response.body ?: throw ResponseException.RequestFailure(response.request)

        body.use {
            try {
                val file = File(localUrl)

                // Ensure that the parent directory exists
                val parentDir = file.parentFile ?: throw ResponseException.ResponseCodeFailure(request, response.body?.use { it.bytes() }, "Failed to retrieve parent directory of file '$localUrl'")

                if (!parentDir.exists()) {
                    parentDir.mkdir()
                }

                // Any previous file at the target path is removed first, so a new download never
                // appends to an older one.
                if (file.exists()) {
                    file.delete()
                }

                file.createNewFile()

                // The body is wrapped in use() above, so the source is closed when this block
                // exits, including on exceptions.
                val sink = file.sink().buffer()
                // writeAll streams the body into the file without holding the whole firmware image
                // in memory.
                sink.writeAll(body.source())
                sink.close()

                Log.d("Downloaded firmware to '$localUrl'", tag = LogTag.API)
            } catch (e: SecurityException) {
                throw ResponseException.ResponseCodeFailure(request, body.bytes(), "Failed to download file to local URL '$localUrl'", e)
            }
        }
    }

    /**
     * Performs a request to the remote server in order to retrieve available commands
     *
     * @param baseUrl the base URL of the remote server
     * @param token The access token
     * @param deviceId The device identifier
     * @param sensorId The optional target sensor identifier
     * @param version The optional value of the "name" query parameter
     */
    open fun fetchCommands(baseUrl: String, token: String, deviceId: String, sensorId: String?, version: String?): List<NgpCommandResponse> {
        Log.d("Fetching commands using URL '$baseUrl'", tag = LogTag.API)

        val request = Request.Builder().
                url(baseUrl, ApiPath.CommandsPath(deviceId)).
                authBearerToken(token).
                addQueryParameter("sensorId", sensorId).
                addQueryParameter("name", version).build()

        val response = httpClient.newCall(request).execute()

        response.checkResponse(request)

        // The same empty-body and decoding rules as authorize apply here.
        val responseData = response.body?.use { it.string() }

        if (responseData.isNullOrBlank()) {
            throw ResponseException.RequestFailure(response.request)
        }

        val responseObject = try {
            moshi.newBuilder().add(KotlinJsonAdapterFactory()).build().adapter(NgpCommandsResponse::class.java).fromJson(responseData)
                    ?: throw JsonDataException("Cannot decode data model: ${NgpCommandsResponse::class.java}")
        } catch (e: JsonDataException) {
            throw ResponseException.BodyFailure(response.request, responseData.toByteArray(), cause = e)
        }

        Log.d("Retrieved ${responseObject.commands.size} commands", tag = LogTag.API)

        return responseObject.commands
    }

    /**
     * Performs a request to the remote server in order to retrieve all user tags currently defined at the account level
     *
     * @param baseUrl the base URL of the remote server
     * @param token The access token
     * @param deviceId The device identifier
     */
    open fun fetchUserTags(baseUrl: String, token: String, deviceId: String): List<NgpUserTagResponse> {
        Log.d("Fetching user tags using URL '$baseUrl'", tag = LogTag.API)

        val request = Request.Builder().
                url(baseUrl, ApiPath.TagsPath(deviceId)).
                authBearerToken(token).
                build()

        val response = httpClient.newCall(request).execute()

        response.checkResponse(request)

        val responseData = response.body?.use { it.string() }

        if (responseData.isNullOrBlank()) {
            throw ResponseException.RequestFailure(response.request)
        }

        val responseObject = try {
            moshi.newBuilder().add(KotlinJsonAdapterFactory()).build().adapter(NgpUserTagsResponse::class.java).fromJson(responseData)
                    ?: throw JsonDataException("Cannot decode data model: ${NgpUserTagsResponse::class.java}")
        } catch (e: JsonDataException) {
            throw ResponseException.BodyFailure(response.request, responseData.toByteArray(), cause = e)
        }

        // A missing tags field is treated as zero tags and an empty list is returned, not null.
        Log.d("Retrieved ${responseObject.tags?.size ?: 0} user tags: ${responseObject}", tag = LogTag.API)

        // Callers always get a non-null list, even if the server omits the field.
        return responseObject.tags ?: listOf()
    }

    /**
     * Performs a request to the remote server in order to register with a registration code
     *
     * @param registrationUrl the base URL of the remote server
     * @param registrationCode the registration code
     */
    open fun register(registrationUrl: String, registrationCode: String): NgpRegistrationResponse {
        Log.d("Registering using URL '$registrationUrl' and code '$registrationCode'", tag = LogTag.API)

        // No credentials are attached; the registration code in the path is the only identifying
        // value sent.
        val request = Request.Builder().
                url(registrationUrl, ApiPath.RegistrationPath(registrationCode)).
                build()

        val response = httpClient.newCall(request).execute()

        response.checkResponse(request)

        val responseData = response.body?.use { it.string() }

        if (responseData.isNullOrBlank()) {
            throw ResponseException.RequestFailure(response.request)
        }

        return try {
            moshi.newBuilder().add(KotlinJsonAdapterFactory()).build().adapter(NgpRegistrationResponse::class.java).fromJson(responseData)
                    ?: throw JsonDataException("Cannot decode data model: ${NgpRegistrationResponse::class.java}")
        } catch (e: JsonDataException) {
            throw ResponseException.BodyFailure(response.request, responseData.toByteArray(), cause = e)
        }
    }

    /**
     * Sends events to the back-end
     *
     * @param baseUrl the base URL of the remote server
     * @param token the access token
     * @param event the events to send
     * @return the decoded response, or null when the response has no usable body
     */
    open fun sendEvents(baseUrl: String, token: String, event: NgpRootEvents): NgpSendEventsReponse? {
        Log.d("Sending activations=${event.activations?.size ?: 0}, alarms=${event.alarms?.size
                ?: 0}, trips=${event.trips?.size
                ?: 0}, events=${event.events?.size ?: 0}", tag = LogTag.API)

        // A null encoding is passed through to post() unchanged when no callback is set or none is
        // supplied.
        val encoding = callback?.get()?.contentEncoding(this)

        val request = Request.Builder().
                url(baseUrl, ApiPath.EventsPath()).
                authBearerToken(token).
                post(moshi.newBuilder().add(KotlinJsonAdapterFactory()).build().adapter(NgpRootEvents::class.java).toJson(event).toRequestBody("application/json".toMediaType()), encoding).
                build()

        val response = httpClient.newCall(request).execute()
        response.checkResponse(request)

        // A 202 passes checkResponse as a success, but it is still turned into a
        // ResponseCodeFailure so that callers never treat an accepted-but-unprocessed upload as a
        // completed send.
        if (response.code == 202) {
            throw ResponseException.ResponseCodeFailure(request, code = 202)
        }

        return try {
            val data = response.body?.use { it.string() }
            if (data.isNullOrBlank()) {
                throw ResponseException.RequestFailure(response.request)
            }
            try {
                moshi.newBuilder().add(KotlinJsonAdapterFactory()).build().adapter(NgpSendEventsReponse::class.java).fromJson(data)
                        ?: throw JsonDataException("Cannot decode data model: ${NgpSendEventsReponse::class.java}")
            } catch (e: JsonDataException) {
                throw ResponseException.BodyFailure(response.request, data.toByteArray(), cause = e)
            }
        } catch (e: ResponseException.RequestFailure) {
            null
        }
    }

    /**
     * Sets the current enable state of the client
     *
     * @param value Whether the client is enabled or not
     */
    fun setEnabled(value: Boolean) {
        // The enable state lives in the interceptor, so isEnabled always reflects the
        // interceptor's state.
        this.requestInterceptor.isEnabled = value
    }

    /**
     * Sets the callback for the provider
     *
     * @param delegate the callback's implementation
     */
    fun setCallback(delegate: NgpCallback) {
        // Only a weak reference is kept; the caller must hold a strong reference to the delegate
        // for it to keep receiving calls.
        this.callback = WeakReference(delegate)
    }

    /**
     * Evicts all connections from the HTTP client's pool, ignoring any failure
     */
    fun evictConnections() {
        try {
            // Failures while evicting are ignored on purpose, so calling this can never throw.
            httpClient.connectionPool.evictAll()
        } catch (e: Throwable) {
        }
    }

    /**
     * Checks whether a response is successful or not
     *
     * @param request the initial request
     */
    private fun Response.checkResponse(request: Request) {
        // The error body is read and attached to the exception, and use() closes it, so the
        // response must not be read again after this throws.
        if (!isSuccessful) {
            throw ResponseException.HttpFailure(code, request, body?.use { it.bytes() }, message)
        }
    }
}
