// Stand-in for Huawei HMS' fused location client (com.huawei.hms:location), which Maven Central
// doesn't serve: only the members the SDK calls. No HMS core runs here, so a request is kept until
// removed and no location is ever delivered.
package com.huawei.hms.location

import android.content.Context
import android.location.Location
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class FusedLocationProviderClient internal constructor() {

    private val callbacks = CopyOnWriteArrayList<LocationCallback>()

    /**
     * Returns nothing here; the HMS client returns a Task for the request's outcome.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        callbacks.addIfAbsent(callback)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        callbacks.remove(callback)
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocationProviderClient()
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}

class LocationRequest {
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY
    var interval: Long = 0L
    var fastestInterval: Long = 0L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
