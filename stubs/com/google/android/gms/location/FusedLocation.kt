// Stand-in for Play services' fused location provider (an app on the device, not served here):
// it hands each call on to Android's LocationManager (GPS provider), whose fixes Robolectric's
// shadow feeds in tests. Only the members the project calls.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)

    @JvmStatic
    fun getGeofencingClient(context: Context) = GeofencingClient(context.applicationContext)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest() {
    var interval: Long = 3600000L
    var minUpdateIntervalMillis: Long = 0L
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun build() = LocationRequest().also {
            it.priority = priority
            it.interval = intervalMillis
            it.minUpdateIntervalMillis = minUpdateIntervalMillis
        }
    }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY
        const val PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY
    }
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationResult private constructor(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()

    companion object {
        @JvmStatic
        fun create(locations: List<Location>) = LocationResult(locations)

        /** A PendingIntent registered with LocationManager carries the fix under KEY_LOCATION_CHANGED. */
        @JvmStatic
        fun hasResult(intent: Intent?) = intent?.hasExtra(LocationManager.KEY_LOCATION_CHANGED) == true

        @JvmStatic
        fun extractResult(intent: Intent?): LocationResult? {
            if (!hasResult(intent)) return null
            val location = intent!!.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED, Location::class.java)
            return location?.let { LocationResult(listOf(it)) }
        }
    }
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val locationManager get() = context.getSystemService(LocationManager::class.java)!!

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> =
        run {
            val listener = listeners.getOrPut(callback) {
                LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
            }
            // Priority and interval are ignored here. Only the GPS provider is asked, at
            // minUpdateIntervalMillis. The fused provider instead picks its sources by the
            // request's priority.
            locationManager.requestLocationUpdates(PROVIDER, request.minUpdateIntervalMillis, 0f, listener,
                looper ?: Looper.getMainLooper())
        }

    fun requestLocationUpdates(request: LocationRequest, pendingIntent: PendingIntent): Task<Void> =
        run { locationManager.requestLocationUpdates(PROVIDER, request.minUpdateIntervalMillis, 0f, pendingIntent) }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> =
        run { listeners.remove(callback)?.let { locationManager.removeUpdates(it) } }

    fun removeLocationUpdates(pendingIntent: PendingIntent): Task<Void> =
        run { locationManager.removeUpdates(pendingIntent) }

    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location> {
        val source = TaskCompletionSource<Location>()
        try {
            // Priority and cancellationToken are both ignored. The task completes with whatever
            // GPS fix LocationManager returns, and that fix may be null.
            locationManager.getCurrentLocation(PROVIDER, null, context.mainExecutor) { source.trySetResult(it) }
        } catch (e: Exception) {
            source.trySetException(e)
        }
        return source.task
    }

    private fun run(call: () -> Unit): Task<Void> =
        try {
            call()
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    companion object {
        private const val PROVIDER = LocationManager.GPS_PROVIDER
        private val listeners = HashMap<LocationCallback, LocationListener>()
    }
}
