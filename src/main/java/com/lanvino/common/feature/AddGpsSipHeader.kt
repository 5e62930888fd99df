/*
 * Fetches the device location through the fused location provider while the app is in the
 * foreground and turns it into one SIP header, built from a configured "name: format" setting
 * filled with latitude, longitude and a seconds timestamp. The init block splits that setting into
 * header name and value template. When the feature is enabled, it also registers or removes
 * location updates as the app changes between foreground and background and as location
 * permissions are granted. updateLocation reads the last known location and, if it is missing or
 * stale, asks for a current one, which a single-thread executor stores under the lock before
 * signalling any waiters. headersToAdd waits briefly on that signal for a fresh fix, so calling
 * updateLocation first gives the wait something to receive.
 */
package com.lanvino.common.feature

import android.annotation.SuppressLint
import android.app.Application
import android.location.Location
import android.os.Looper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.util.Log
import com.counterpath.sdk.pb.Account
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import org.threeten.bp.Duration
import org.threeten.bp.Instant

class AddGpsSipHeader(
    scope: CoroutineScope,
    application: Application,
    private val settings: ISettingsReader<ESetting>,
    private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable,
    private val permissionChecker: PermissionChecker,
    private val permissionsObservable: PermissionsObservable,
) {
    /**
     * Assigned only in init when the feature is enabled at construction, so startLocationUpdates
     * and stopLocationUpdates must only run in that case or this lateinit access throws.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    /**
     * Null until a lookup succeeds; a stale last location is kept here too, so headersToAdd can
     * still use it after its wait times out.
     */
    private var location: Location? = null

    private val lock = ReentrantLock()
    // One thread, kept for all updates, receives the current locations asked for.
    private val currentLocationExecutor = ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Signalled when a current location arrives; headersToAdd waits on it for at most 500 ms.
     */
    private val condition = lock.newCondition()

    /**
     * Both stay null when the setting is missing or has no colon; a null value template then gives
     * a header with a null value.
     */
    private var headerName: String? = null
    private var headerValue: String? = null

    val featureEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureAddGpsSipHeader)

    private val addGpsSipHeaderForEmergencyCallsOnly: Boolean
        get() = settings.getBool(ESetting.AddGpsSipHeaderForEmergencyCallsOnly)

    /**
     * Read in seconds: it is the freshness window in isFresh and is scaled to milliseconds in
     * createLocationRequest.
     */
    private val locationRequestInterval: Long
        get() = settings.getLong(ESetting.GpsSipHeaderLocationRequestInterval)

    init {
        val headerFormat = settings.getStr(ESetting.GpsSipHeaderName)
        when {
            headerFormat == null -> Log.e(
                "AddGpsSipHeader",
                "Invalid format for GpsSipHeaderName, " +
                        "it must not be in the format \"GpsHeaderName: ...%s...%s...\""
            )
            // Splits at the first colon only, so "X-Pos: %f;%f;%d" gives name "X-Pos" and template
            // "%f;%f;%d", and any later colons stay in the template.
            headerFormat.indexOf(':') > -1 -> {
                val index = headerFormat.indexOf(':')
                headerName = headerFormat.substring(0, index).trim()
                headerValue = headerFormat.substring(index + 1).trim()
            }
            else -> Log.e(
                "AddGpsSipHeader",
                "Invalid format for GpsSipHeaderName, " +
                        "it must not be in the format \"GpsHeaderName: ...%s...%s...\""
            )
        }

        // The setting is read once here, so turning the feature on later does not start any
        // observation.
        if (featureEnabled) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(application)
            locationCallback = object : LocationCallback() {}
            scope.launch {
                Log.d("AddGpsSipHeader", "Observing location.")
                // The foreground state registers updates and every other state removes them.
                backgroundOrForegroundObservable.stateFlow.collect { state ->
                    if (state == BackgroundOrForegroundState.Foreground) startLocationUpdates() else stopLocationUpdates()
                }
            }
            scope.launch {
                // Each true emission re-registers updates, and false emissions are dropped, so a
                // revoked permission does not stop them here.
                permissionsObservable.accessFineLocation.asFlow().filter { it }.collect { startLocationUpdates() }
            }
            scope.launch {
                permissionsObservable.accessCoarseLocation.asFlow().filter { it }.collect { startLocationUpdates() }
            }
        }
    }

    /**
     * With an interval of 30 this gives 30000 ms for interval and max wait, and 15000 ms for the
     * fastest interval.
     */
    fun createLocationRequest() = LocationRequest.create().apply {
        interval = locationRequestInterval * 1000
        maxWaitTime = locationRequestInterval * 1000
        fastestInterval = locationRequestInterval * 500
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    }

    @SuppressLint("MissingPermission")
    internal fun startLocationUpdates() {
        // Either fine or coarse permission is enough.
        if (permissionChecker.accessFineLocation || permissionChecker.accessCoarseLocation) {
            fusedLocationClient.requestLocationUpdates(
                createLocationRequest(),
                locationCallback,
                Looper.getMainLooper()
            )
        } else {
            Log.i("AddGpsSipHeader", "No permission.")
        }
    }

    internal fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * A fix is fresh when its time lies within the last interval seconds; with 30, a fix 31 s old
     * is stale.
     */
    private fun Location.isFresh() = time > Instant.now().minus(Duration.ofSeconds(
        locationRequestInterval
    )).toEpochMilli()

    @SuppressLint("MissingPermission")
    fun updateLocation() {
        if (!featureEnabled) {
            Log.inDebug("AddGpsSipHeader", "No feature.")
            return
        }
        if (permissionChecker.accessFineLocation || permissionChecker.accessCoarseLocation) {
            if (backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Foreground) {
                // The task can succeed with a null location when the provider has none cached.
                fusedLocationClient.lastLocation
                    .addOnFailureListener { Log.fail("AddGpsSipHeader", it) }
                    .addOnSuccessListener { lastLocation: Location? ->
                        Log.d("AddGpsSipHeader", "Got last location != null: ${lastLocation != null}")
                        Log.inDebug("AddGpsSipHeader", "Got last location: $lastLocation")
                        location = lastLocation
                        // The result is stored before this check, so a stale fix stays usable
                        // while a current one is requested.
                        if (lastLocation == null || !lastLocation.isFresh()) {
                            Log.d("AddGpsSipHeader", "Location missing or not fresh.")
                            // Checked again because the app may have gone to the background while
                            // the last location was being fetched.
                            if (backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Foreground) {
                                // The null argument means no cancellation token is passed.
                                fusedLocationClient
                                    .getCurrentLocation(
                                        LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
                                        null
                                    )
                                    .addOnFailureListener { Log.fail("AddGpsSipHeader", it) }
                                    .addOnSuccessListener(
                                        currentLocationExecutor,
                                        {
                                            Log.inDebug(
                                                "AddGpsSipHeader",
                                                "Got current location: $it"
                                            )
                                            Log.d(
                                                "AddGpsSipHeader",
                                                "Got current location != null: ${it != null}"
                                            )
                                            // signalAll must be called while holding the lock; it
                                            // wakes any headersToAdd call blocked in await.
                                            lock.withLock {
                                                location = it
                                                condition.signalAll()
                                            }
                                        })
                            } else {
                                Log.i("AddGpsSipHeader", "Now in background.")
                            }
                        }
                    }
            } else {
                Log.d("AddGpsSipHeader", "In background.")
            }
        } else {
            Log.i("AddGpsSipHeader", "No permission.")
            return
        }
    }


    fun headersToAdd(isEmergencyNumber: Boolean): Collection<Account.SipHeader> {
        Log.d("AddGpsSipHeader", "headersToAdd - is emergency: $isEmergencyNumber")
        // Headers are added only when the feature is on and either every call qualifies or this
        // one is an emergency number.
        return if (featureEnabled && (!addGpsSipHeaderForEmergencyCallsOnly || isEmergencyNumber)) {
            lock.withLock {
                // A fresh fix skips the wait. Otherwise the call waits up to 500 ms and then goes
                // on with whatever location is present, even if it is still stale or null, because
                // the result of await is ignored.
                if (location?.isFresh() == true)
                    Unit
                else
                    condition.await(500, TimeUnit.MILLISECONDS)
            }
            val loc = location
            if (loc != null) {
                val header = Account.SipHeader()
                header.header = headerName
                // The template receives latitude, longitude and the fix time in whole seconds, so
                // a time of 12345678 ms becomes 12345.
                header.value = headerValue?.run { String.format(this, loc.latitude, loc.longitude, loc.time / 1000) }
                Log.inDebug("AddGpsSipHeader", "Added Location SIP Header, current location: ${header.value}")
                Log.d("AddGpsSipHeader", "Added Location SIP Header.")
                listOf(header)
            } else {
                // If no location was ever obtained, the call goes out without the header.
                emptyList()
            }
        } else {
            emptyList()
        }
    }

    // Observation starts in the constructor; this only makes sure an instance exists.
    fun ensureStarted() {}
}
