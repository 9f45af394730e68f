/*
 * Models one recorded trip with aggregations, accumulations and data points, plus service calls to
 * list, fetch and confirm trips. started and ended proxy the aggregations' start and end times,
 * which the string properties format for display. Each companion call builds a BelmetorServiceImp
 * and awaits one request. It rethrows a failure's throwable if there is one, and otherwise returns
 * the cast success value.
 */
package com.belmetor.jooyrcarsdk.modules.data.models

import android.content.Context
import com.belmetor.jooyrcarsdk.modules.networking.BelmetorServiceImp
import com.belmetor.jooyrcarsdk.modules.networking.Resource
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class TripModel(
    var id: String?,
    var aggregations: TripAggregationModel?,
    var accumulations: TripAccumulationModel?,
    var dataPoints: Array<TripDataPointModel>,
    var tzOffset: Number?,
    var state: String?,
    var givesAchievement: Boolean
) : Serializable {

    /**
     * Reads through to aggregations.start.time. Setting null stores 0, and the write is skipped
     * when aggregations or start is null.
     */
    var started: Number?
        get() {
            return this.aggregations?.start?.time
        }
        set(time) {
            this.aggregations?.start?.time = time ?: 0
        }

    var ended: Number?
        get() {
            return this.aggregations?.end?.time
        }
        set(time) {
            this.aggregations?.end?.time = time ?: 0
        }

    // The getter always formats the start time; the stored value is never read back
    var startedString: String? = null
        get() {
            // The time is taken as epoch milliseconds. A missing start becomes Date(0), which
            // formats as 02:00 in a UTC+2 default zone.
            val date = Date(this.started?.toLong() ?: 0)
            // A new formatter is built on each read and uses the device's default locale and zone
            // rather than tzOffset.
            val dateStringFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())
            dateStringFormatter.timeZone = TimeZone.getDefault()

            return dateStringFormatter.format(date)
        }
        set(value) { field = value }

    var endedString: String? = null
        get() {
            // Formats ended as 24-hour HH:mm, e.g. 14:05.
            val date = Date(this.ended?.toLong() ?: 0)
            val dateStringFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())
            dateStringFormatter.timeZone = TimeZone.getDefault()

            return dateStringFormatter.format(date)
        }
        set(value) { field = value }

    var tripDayString: String? = null
        get() {
            val date = Date(this.started?.toLong() ?: 0)
            // d MMM gives the day and abbreviated month in the default locale, such as 7 Mar in
            // English.
            val dateStringFormatter = SimpleDateFormat("d MMM", Locale.getDefault())
            dateStringFormatter.timeZone = TimeZone.getDefault()
            return dateStringFormatter.format(date)
        }
        set(value) { field = value }

    companion object {

        @Throws
        suspend fun list(context: Context?, scoreType: String?, dateFrom: String?, dateTo: String?, pageSize: String? = "100"): List<TripModel> {
            var trips = listOf<TripModel>()
            val service = BelmetorServiceImp(context)
            when (val apiResponse = service.requestTrips(scoreType, dateFrom, dateTo, pageSize)) {
                is Resource.Failure -> {
                    apiResponse.throwable?.let { throw it }
                }
                is Resource.Success -> {
                    trips = apiResponse.value as List<TripModel>? ?: emptyList()
                }
            }
            return trips
        }

        @Throws
        suspend fun list(context: Context?, scoreType: String?, pageSize: String? = "100"): List<TripModel> {
            var trips = listOf<TripModel>()
            val service = BelmetorServiceImp(context)
            when (val apiResponse = service.requestTrips(scoreType, pageSize)) {
                is Resource.Failure -> {
                    apiResponse.throwable?.let { throw it }
                }
                is Resource.Success -> {
                    trips = apiResponse.value as List<TripModel>? ?: emptyList()
                }
            }
            return trips
        }

        @Throws
        suspend fun fetch(context: Context?, tripId: String?): TripModel? {
            var trip: TripModel? = null
            val service = BelmetorServiceImp(context)
            // Returns null if the success value is null or if a failure carries no throwable.
            when (val apiResponse = service.requestTrip(tripId)) {
                is Resource.Failure -> {
                    apiResponse.throwable?.let { throw it }
                }
                is Resource.Success -> {
                    trip = apiResponse.value as TripModel?
                }
            }
            return trip
        }

        @Throws
        suspend fun confirm(context: Context?, tripId: String?, state: Boolean): TripModel? {
            var trip: TripModel? = null
            val service = BelmetorServiceImp(context)
            // The score type is fixed to octo_score here and state is forwarded as given. The
            // returned trip is whatever the success value holds.
            when (val apiResponse = service.confirmTrip(tripId, "octo_score", state)) {
                is Resource.Failure -> {
                    apiResponse.throwable?.let { throw it }
                }
                is Resource.Success -> {
                    trip = apiResponse.value as TripModel?
                }
            }
            return trip
        }

    }

}
