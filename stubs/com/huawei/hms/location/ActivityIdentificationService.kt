// Stand-in for Huawei HMS' activity identification (com.huawei.hms:location), which Maven Central
// doesn't serve: only the members the SDK calls. No HMS core runs here, so requests are kept until
// deleted and nothing is ever sent; a response is read back from the extra its intent carries.
package com.huawei.hms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet

object ActivityIdentification {
    @JvmStatic
    fun getService(context: Context): ActivityIdentificationService = ActivityIdentificationService()
}

class ActivityIdentificationService internal constructor() {

    private val requests = CopyOnWriteArraySet<PendingIntent>()

    /**
     * These ignore the interval and the request and return nothing, where HMS returns a Task. No
     * update is ever sent to pendingIntent.
     */
    fun createActivityIdentificationUpdates(detectionIntervalMillis: Long, pendingIntent: PendingIntent) {
        requests.add(pendingIntent)
    }

    fun createActivityConversionUpdates(request: ActivityConversionRequest, pendingIntent: PendingIntent) {
        requests.add(pendingIntent)
    }

    fun deleteActivityIdentificationUpdates(pendingIntent: PendingIntent) {
        requests.remove(pendingIntent)
    }

    fun deleteActivityConversionUpdates(pendingIntent: PendingIntent) {
        requests.remove(pendingIntent)
    }
}

class ActivityConversionInfo(val activityType: Int, val conversionType: Int) : Serializable {
    companion object {
        const val ENTER_ACTIVITY_CONVERSION = 0
        const val EXIT_ACTIVITY_CONVERSION = 1
    }
}

class ActivityConversionRequest(val activityConversions: List<ActivityConversionInfo>)

class ActivityConversionData(val activityType: Int, val conversionType: Int, val elapsedTimeFromReboot: Long) : Serializable

class ActivityConversionResponse(val activityConversionDatas: List<ActivityConversionData>) : Serializable {
    companion object {
        const val EXTRA = "com.huawei.hms.location.ActivityConversionResponse"

        /** The response the intent carries; none reads as an empty one. */
        @JvmStatic
        fun getDataFromIntent(intent: Intent): ActivityConversionResponse =
            intent.getSerializableExtra(EXTRA) as? ActivityConversionResponse ?: ActivityConversionResponse(emptyList())
    }
}

class ActivityIdentificationData(val identificationActivity: Int, val possibility: Int) : Serializable {
    companion object {
        const val VEHICLE = 100
        const val BIKE = 101
        const val FOOT = 102
        const val STILL = 103
        const val OTHERS = 104
        const val WALKING = 107
        const val RUNNING = 108
    }
}

class ActivityIdentificationResponse(
    val activityIdentificationDatas: List<ActivityIdentificationData>,
    val elapsedTimeFromReboot: Long
) : Serializable {

    /** The most probable activity; OTHERS with no possibility when there is none. */
    val mostActivityIdentification: ActivityIdentificationData
        get() = activityIdentificationDatas.maxByOrNull { it.possibility }
            ?: ActivityIdentificationData(ActivityIdentificationData.OTHERS, 0)

    companion object {
        const val EXTRA = "com.huawei.hms.location.ActivityIdentificationResponse"

        /** The response the intent carries; none reads as an empty one. */
        @JvmStatic
        fun getDataFromIntent(intent: Intent): ActivityIdentificationResponse =
            intent.getSerializableExtra(EXTRA) as? ActivityIdentificationResponse
                ?: ActivityIdentificationResponse(emptyList(), 0L)
    }
}
