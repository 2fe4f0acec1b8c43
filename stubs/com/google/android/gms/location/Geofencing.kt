// Stand-in for Play services' geofencing (an app on the device, not served here): it watches the
// fixes of Android's LocationManager (GPS provider) and, when one crosses a registered circle,
// sends the caller's PendingIntent with the transition, the fences and the fix filled in, as
// GeofencingEvent.fromIntent reads them. Only the members the project calls.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface Geofence {
    val requestId: String
    val latitude: Double
    val longitude: Double
    val radius: Float
    val transitionTypes: Int

    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var transitionTypes = 0
        fun setRequestId(id: String) = apply { requestId = id }
        fun setCircularRegion(lat: Double, lng: Double, radius: Float) = apply {
            latitude = lat; longitude = lng; this.radius = radius
        }
        fun setTransitionTypes(types: Int) = apply { transitionTypes = types }
        /**
         * This is ignored, so fences here never expire. Play services drops a fence once its
         * duration has passed.
         */
        fun setExpirationDuration(millis: Long) = this
        /**
         * This builds with whatever has been set. The real builder throws IllegalArgumentException
         * when the request id, region or transition types are missing.
         */
        fun build(): Geofence = Fence(requestId, latitude, longitude, radius, transitionTypes)
    }

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val NEVER_EXPIRE = -1L
    }
}

private data class Fence(
    override val requestId: String, override val latitude: Double, override val longitude: Double,
    override val radius: Float, override val transitionTypes: Int,
) : Geofence

class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
    class Builder {
        private val geofences = ArrayList<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER
        fun setInitialTrigger(trigger: Int) = apply { initialTrigger = trigger }
        fun addGeofences(list: List<Geofence>) = apply { geofences.addAll(list) }
        fun build() = GeofencingRequest(ArrayList(geofences), initialTrigger)
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
    }
}

class GeofencingEvent private constructor(
    val geofenceTransition: Int, val triggeringGeofences: List<Geofence>?, val triggeringLocation: Location?,
) {
    /**
     * This never reports an error. Play services sets hasError and an error code, for example when
     * geofencing is not available.
     */
    fun hasError() = false
    val errorCode: Int get() = 0

    companion object {
        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? {
            val ids = intent.getStringArrayListExtra(EXTRA_IDS) ?: return null
            val fences = ids.map { id -> GeofencingClient.fences[id]?.fence ?: Geofence.Builder().setRequestId(id).build() }
            return GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), fences,
                intent.getParcelableExtra(EXTRA_LOCATION, Location::class.java))
        }

        internal const val EXTRA_IDS = "com.google.android.location.intent.extra.geofence_list"
        internal const val EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition"
        internal const val EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location"
    }
}

@SuppressLint("MissingPermission")
class GeofencingClient internal constructor(private val context: Context) {

    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> = try {
        synchronized(fences) {
            val last = context.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(PROVIDER)
            for (fence in request.geofences) {
                val inside = last?.let { contains(fence, it) }
                fences[fence.requestId] = Registered(fence, pendingIntent, inside)
                if (inside == true && request.initialTrigger == GeofencingRequest.INITIAL_TRIGGER_ENTER) {
                    send(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, listOf(fence.requestId), last)
                }
            }
            watch()
        }
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun removeGeofences(requestIds: List<String>): Task<Void> {
        synchronized(fences) { requestIds.forEach { fences.remove(it) } }
        return Tasks.forResult(null)
    }

    fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
        synchronized(fences) { fences.values.removeAll { it.pendingIntent == pendingIntent } }
        return Tasks.forResult(null)
    }

    private fun watch() {
        if (listener != null) return
        val appContext = context
        listener = LocationListener { location -> onFix(appContext, location) }
        // Only GPS fixes are watched, with no interval or distance limit. Play services draws on
        // its fused sources instead.
        context.getSystemService(LocationManager::class.java)!!
            .requestLocationUpdates(PROVIDER, 0L, 0f, listener!!, Looper.getMainLooper())
    }

    private fun send(pendingIntent: PendingIntent, transition: Int, ids: List<String>, location: Location) {
        val fill = Intent()
            .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
            .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ArrayList(ids))
            .putExtra(GeofencingEvent.EXTRA_LOCATION, location)
        pendingIntent.send(context, 0, fill)
    }

    internal class Registered(val fence: Geofence, val pendingIntent: PendingIntent, var inside: Boolean?)

    companion object {
        private const val PROVIDER = LocationManager.GPS_PROVIDER
        internal val fences = LinkedHashMap<String, Registered>()
        private var listener: LocationListener? = null

        private fun contains(fence: Geofence, location: Location): Boolean {
            val distance = FloatArray(1)
            Location.distanceBetween(fence.latitude, fence.longitude, location.latitude, location.longitude, distance)
            return distance[0] <= fence.radius
        }

        /** Groups the fences a fix crosses by PendingIntent and transition, and sends one event each. */
        private fun onFix(context: Context, location: Location) {
            val events = LinkedHashMap<Pair<PendingIntent, Int>, MutableList<String>>()
            synchronized(fences) {
                for (registered in fences.values) {
                    val inside = contains(registered.fence, location)
                    if (registered.inside == inside) continue
                    val wasKnown = registered.inside != null
                    registered.inside = inside
                    val transition = if (inside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
                    if ((inside || wasKnown) && registered.fence.transitionTypes and transition != 0) {
                        events.getOrPut(registered.pendingIntent to transition) { ArrayList() }.add(registered.fence.requestId)
                    }
                }
            }
            val client = GeofencingClient(context)
            events.forEach { (key, ids) -> client.send(key.first, key.second, ids, location) }
        }
    }
}
