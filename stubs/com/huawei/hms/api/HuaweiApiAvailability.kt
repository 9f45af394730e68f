// Stand-in for Huawei Mobile Services' availability check, which Maven
// Central doesn't serve: only the members the SDK calls. No HMS core runs here, so it reports the
// services missing.
package com.huawei.hms.api

import android.content.Context

class HuaweiApiAvailability private constructor() {

    /**
     * Fixed, ignoring context, whereas the real check reports the device's HMS Core state.
     */
    fun isHuaweiMobileServicesAvailable(context: Context): Int = SERVICE_MISSING

    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1

        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance(): HuaweiApiAvailability = instance
    }
}
