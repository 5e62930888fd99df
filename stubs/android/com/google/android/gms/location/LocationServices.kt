/*
 * Stand-in for Google Play services' fused location provider. play-services-location is served,
 * but its provider needs Google Play services on the device, which Robolectric (our phone) lacks;
 * this one reads Android's LocationManager, which a run or a test sets.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

open class LocationCallback

class LocationRequest private constructor() {
    var interval = 0L
    var maxWaitTime = 0L
    var fastestInterval = 0L
    var priority = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The newest location that Android's providers know. */
    val lastLocation: Task<Location?>
        get() = task { locationManager.allProviders.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time } }

    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> = lastLocation

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> = task {
        val listener = listeners.getOrPut(callback) { LocationListener { } }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener, looper)
        null
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> = task {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        null
    }
}

private fun <T> task(compute: () -> T): Task<T> = try {
    Tasks.forResult(compute())
} catch (e: Exception) {
    Tasks.forException(e)
}
