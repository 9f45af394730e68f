/*
 * Makes blocking OkHttp calls to the rewards and trips endpoints on the IO dispatcher and parses
 * the answers with Gson into the type each method names. Every public method builds its URL from
 * the shared baseUrl and then goes through call. call adds the JSON Accept header and folds HTTP
 * errors and thrown exceptions into Resource.Failure.
 */
package com.belmetor.jooyrcarsdk.modules.networking

import android.content.Context
import com.belmetor.jooyrcarsdk.modules.data.models.GamificationRewardModel
import com.belmetor.jooyrcarsdk.modules.data.models.TripModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telnono.drivekit.network.common.ResponseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * The rewards and trips data API over REST. Every call answers a [Resource]: the parsed JSON on a
 * 2xx answer, otherwise a failure with what went wrong.
 */
class BelmetorServiceImp(private val context: Context?) {

    /**
     * Shared by every instance, so assigning baseUrl changes where all later calls go.
     */
    companion object {
        /** The data API's address; the system property "belmetor.url" sets it at start. */
        @JvmStatic
        var baseUrl: String = System.getProperty("belmetor.url", "http://localhost:8480/")

        /**
         * Built on first use; connecting and reading each wait at most 30 seconds.
         */
        private val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }
        private val gson = Gson()
        private val jsonType = "application/json; charset=utf-8".toMediaType()
    }

    suspend fun requestRewards(): Resource =
        get(url("rewards"), object : TypeToken<List<GamificationRewardModel>>() {}.type)

    /**
     * The strings are sent as given; nothing here checks date or number formats.
     */
    suspend fun requestTrips(scoreType: String?, dateFrom: String?, dateTo: String?, pageSize: String?): Resource {
        val url = url("trips").newBuilder().apply {
            // Parameters given as null are left out, not sent empty.
            mapOf("scoreType" to scoreType, "dateFrom" to dateFrom, "dateTo" to dateTo, "pageSize" to pageSize)
                .forEach { (name, value) -> if (value != null) addQueryParameter(name, value) }
        }.build()
        return get(url, object : TypeToken<List<TripModel>>() {}.type)
    }

    suspend fun requestTrips(scoreType: String?, pageSize: String?): Resource =
        requestTrips(scoreType, null, null, pageSize)

    /**
     * A null tripId becomes an empty segment, so the request goes to trips/ itself.
     */
    suspend fun requestTrip(tripId: String?): Resource =
        get(url("trips/${tripId.orEmpty()}"), TripModel::class.java)

    suspend fun confirmTrip(tripId: String?, scoreType: String?, state: Boolean): Resource {
        // The body is a JSON object with scoreType and state, posted to the trip's confirm path.
        val body = gson.toJson(mapOf("scoreType" to scoreType, "state" to state)).toRequestBody(jsonType)
        return call(Request.Builder().url(url("trips/${tripId.orEmpty()}/confirm")).post(body).build(), TripModel::class.java)
    }

    private fun url(path: String): HttpUrl = (baseUrl.trimEnd('/') + "/" + path).toHttpUrl()

    private suspend fun get(url: HttpUrl, type: Type): Resource = call(Request.Builder().url(url).get().build(), type)

    /**
     * execute blocks its thread, hence the IO dispatcher.
     */
    private suspend fun call(request: Request, type: Type): Resource = withContext(Dispatchers.IO) {
        try {
            httpClient.newCall(request.newBuilder().header("Accept", "application/json").build()).execute().use { response ->
                val body = response.body?.string()
                // The body was read before this check, so an error answer still carries its raw
                // bytes and the message.
                if (!response.isSuccessful) {
                    Resource.Failure(ResponseException.HttpFailure(response.code, request, body?.toByteArray(), response.message))
                } else {
                    // An empty or blank body gives Success(null) without parsing.
                    Resource.Success(if (body.isNullOrBlank()) null else gson.fromJson<Any?>(body, type))
                }
            }
        } catch (e: Exception) {
            // Network errors, timeouts and JSON that does not fit the type all end here as a
            // Failure.
            Resource.Failure(e)
        }
    }
}
