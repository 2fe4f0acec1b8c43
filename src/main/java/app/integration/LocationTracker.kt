/*
 * Keeps one shared tracker that caches the latest latitude and longitude, reported either by the
 * Google Play fused location client (API levels above Q) or by the platform LocationManager (Q and
 * below), as chosen once by initProvider when getInstance first builds it. Updates reach the cache
 * through LocationResultCallback or onLocationChanged, and both write under a lock on the tracker
 * that getCurrentLocation also takes when it reads. The fused callback reaches the tracker only
 * through requireInstance, so getInstance must run before any fused update arrives. pauseTracking
 * and resumeTracking stop and restart updates through the paused flag, while requestPermission and
 * getServiceStatus cover runtime permissions and a JSON status report.
 */
package app.integration

import android.Manifest.permission
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance, and the context passed on
 * that first call is kept for the tracker's lifetime.
 */
class LocationTracker private constructor(
    private val context: Context
) : LocationListener{
    companion object Accessor{
        private val tag = "GeoLocationStoreManager"

        private val serviceStatusKey = "service_status"
        private val authDeniedKey = "is_auth_denied"
        private val hasAuthKey = "has_auth"
        private val permissionRequestCode = 999
        private val settingsRequestCode = 997

        private val allLocationPermissions: Array<out String> = arrayOf<String>(
            "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION")

        private val foregroundPermissions: Array<out String> = arrayOf<String>(
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION")

        /**
         * Requested on its own when requestPermission is called with isBackgroundMode true.
         */
        private val backgroundPermissions: Array<out String> = arrayOf<String>( "android.permission.ACCESS_BACKGROUND_LOCATION" )

        private var instance: LocationTracker? = null
        /**
         * Only the first call creates the tracker and picks its provider; later calls ignore their
         * context argument and return the same object.
         */
        fun getInstance(context: Context): LocationTracker {
            if (instance == null) {
                instance = LocationTracker(context)
                instance?.initProvider()
            }
            return instance!!
        }
        /**
         * Throws NullPointerException if getInstance has never run.
         */
        fun requireInstance(): LocationTracker {
            return instance!!
        }
        fun getPermissionRequestCode() : Int {return permissionRequestCode}
        /**
         * Lets an activity's permission-result handler tell apart results from requestPermission,
         * which always uses this code.
         */
        fun isPermissionRequest(requestCode : Int) : Boolean {return requestCode == permissionRequestCode}

        fun getTag():String { return tag}

    }

    private var locationManager:LocationManager? = null
    /**
     * 0.0 means no fix yet: getCurrentLocation treats a pair with either coordinate at zero as
     * absent.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * Set by the pause methods and cleared by resumeTracking, which does nothing while it is
     * false.
     */
    private var paused = false
    private var fusedClient: FusedLocationProviderClient? = null
    /**
     * initProvider overwrites this before the tracker is returned.
     */
    private var useFusedProvider = true

    /**
     * The same callback object is registered in startFusedTracking and removed in
     * pauseFusedUpdates, so removal matches the registration.
     */
    private val fusedCallback = LocationResultCallback()


    fun hasFinePermission() : Boolean {
        return ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }


    /**
     * Returns a map with keys "lat" and "lng". With a cached fix such as (35.6, 139.7) it returns
     * at once; otherwise it starts tracking, and on the legacy path it replaces the values with
     * the GPS last-known location if there is one. A SecurityException is rethrown wrapped in
     * Exception.
     */
    @Throws(Exception::class)
    fun getCurrentLocation(): MutableMap<String, Double> {
        val loc = mutableMapOf<String,Double>()
        // Copying under the lock keeps latitude and longitude from two different updates out of
        // the same result.
        synchronized(this) {
            loc["lat"] = this.latitude
            loc["lng"] = this.longitude
        }

        if(this.latitude != 0.0 && this.longitude != 0.0){
            Log.d(tag,"/// use gps location($latitude,$longitude)")
            return loc
        }
        // Runs on every call that finds no fix.
        startTracking()

        // Fused fixes arrive asynchronously, so this returns the copied pair, which still has at
        // least one zero coordinate.
        if( useFusedProvider) return loc

        if (locationManager != null) {
            try {
                locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
                    loc["lat"] = it.latitude
                    loc["lng"] = it.longitude
                    Log.d(tag,"/// use last gps location point")
                }
            } catch (ex: SecurityException) {
               throw Exception(ex)
            }
        }

        return loc
    }

    /**
     * True if either the GPS or the network provider is enabled; false while locationManager is
     * unset, though both init paths set it.
     */
    fun isLocationEnabled(): Boolean {
        if (locationManager != null) {
            return locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)!! || locationManager?.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER)!!
        }
        else Log.d(tag,"LocationManager is null(unAvailable...)")
        return false
    }

    /**
     * Asks for either the background permission alone or fine plus coarse, and the answer arrives
     * in the activity's permission-result callback; any error is logged, not thrown.
     */
    fun requestPermission(activity: Activity, isBackgroundMode:Boolean) {
        try {
            Log.d(tag,"権限画面open start backgroundMode $isBackgroundMode")
            if(isBackgroundMode)
                ActivityCompat.requestPermissions(activity, backgroundPermissions,permissionRequestCode)
            else
                ActivityCompat.requestPermissions(activity, foregroundPermissions,permissionRequestCode)

            Log.d(tag,"権限画面open executed")
        }
        catch (ex:Throwable){
            Log.e(tag,"error occured",ex)
        }
        Log.d(tag,"権限画面open terminatd")
    }

    /**
     * Dispatches on the provider chosen in initProvider.
     */
    fun pauseTracking() {
        if( useFusedProvider){
            pauseFusedUpdates()
        }else{
            pauseLegacyUpdates()
        }
    }
    /**
     * The legacy path sets paused only when location is enabled; resumeTracking does nothing
     * unless paused is true.
     */
    fun pauseLegacyUpdates(){
        if (locationManager != null) {
            if (isLocationEnabled()) {
                if(locationManager != null){
                    paused = true
                    try {
                        Log.d(tag,"<<< pause tracking!!!")
                        locationManager?.removeUpdates(this)
                    } catch (ex: Throwable) {
                        Log.e(tag,"error occured,",ex)
                    }
                }
            }
        }
    }
    /**
     * Unlike the legacy path, this sets paused even when location is off, and nothing is removed
     * if fusedClient is null.
     */
    fun pauseFusedUpdates(){
        paused = true
        fusedClient?.removeLocationUpdates(fusedCallback)
        Log.d(tag,"<<< pause tracking fused !!!")
    }

    /**
     * The flag is cleared before the location check, so if location is disabled here, tracking is
     * not restarted by a later call either. Errors from startTracking are logged.
     */
    fun resumeTracking() {
        if( paused ){
            paused = false
            if (isLocationEnabled()) {
                try {
                    Log.d(tag,"<<< restart tracking!!!")
                    startTracking()
                } catch (ex: Throwable) {
                    Log.e(tag,"error occured,",ex)
                }
            }
        }
    }

    /**
     * Builds a JSONObject with three booleans: service_status, is_auth_denied and has_auth. Both
     * auth values start as denied and flip together when access is found: below M, when the secure
     * location_providers_allowed setting contains "gps"; from M on, when fine location permission
     * is granted.
     */
    fun getServiceStatus(): JSONObject {
        val res = JSONObject()
        var isAuthDenied = true
        var hasAuth = false
        res.put(serviceStatusKey, isLocationEnabled())
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val providers = Settings.Secure.getString(
                context.contentResolver,
                "location_providers_allowed"
            )
            if (!providers.isEmpty() && providers.contains("gps")) {
                isAuthDenied = false
                hasAuth = true
            }
        } else {
            try {
                if (this.context.checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    isAuthDenied = false
                    hasAuth = true
                }
            } catch (ex: Throwable) {
                Log.e(tag,"error occured,",ex)
            }
        }

        res.put(authDeniedKey, isAuthDenied)
        res.put(hasAuthKey, hasAuth)
        return res
    }

    /**
     * This is a nested class, not an inner one, so it has no tracker reference of its own and goes
     * through requireInstance.
     */
    class LocationResultCallback : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            if (locationResult.lastLocation != null) {
                val location = locationResult.lastLocation
                Log.d(Accessor.getTag(),"<<< cahnge loc(lat,lng) by fused (${location?.latitude},${location?.longitude})")
                Accessor.requireInstance().applyFusedLocation(locationResult)
            }
        }
    }

    /**
     * A result whose lastLocation is null leaves the cached pair unchanged.
     */
    fun applyFusedLocation(locationResult: LocationResult){
        synchronized(this){
            locationResult.lastLocation?.let{
                this.latitude = it.latitude
                this.longitude = it.longitude
            }
            Log.d(tag,"<<< apply by fused current loc(lat,lng) ($latitude,$longitude)")
        }
    }
    fun applyLocation(location: Location){
        synchronized(this){
            this.latitude = location.latitude
            this.longitude = location.longitude
            Log.d(tag,"<<< apply by Old current loc(lat,lng) ($latitude,$longitude)")
        }
    }

    /**
     * Delivery point for the legacy updates registered in startLegacyTracking.
     */
    override fun onLocationChanged(location: Location) { applyLocation(location)
        Log.d(tag,"@####@ cahnge loc(lat,lng)  (${location.latitude},${location.longitude})")
    }
    /**
     * Provider state changes are ignored; isLocationEnabled checks provider state when asked.
     */
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    /**
     * The LocationManager is still obtained here so that isLocationEnabled works on the fused
     * path.
     */
    fun initFusedProvider(){
        this.useFusedProvider = true
        fusedClient = LocationServices.getFusedLocationProviderClient(context)
        Log.d(tag,"<<< use Fused loc manager")
        this.locationManager = context.getSystemService(android.app.Service.LOCATION_SERVICE) as LocationManager

    }
    fun initProvider(){
        // API levels above Q use the fused client; Q and below use LocationManager.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            initFusedProvider()
        }
        else{
            initLegacyProvider()
        }
    }
    fun initLegacyProvider(){
        this.useFusedProvider = false
        this.locationManager = context.getSystemService(android.app.Service.LOCATION_SERVICE) as LocationManager
        Log.d(tag,"<<< use Old loc manager")
    }


    fun startTracking() {
        Log.d(tag,"<<< startTracking start")
        if( useFusedProvider){
            startFusedTracking()
        }else{
            startLegacyTracking()
        }
    }

    /**
     * getBestProvider with enabledOnly true picks an enabled provider that meets coarse accuracy
     * and low power needs; if none exists, nothing is registered. Updates are asked for at a 1 ms
     * minimum interval and a 0.1 m minimum distance, delivered to onLocationChanged on the calling
     * thread's Looper. A SecurityException is rethrown wrapped in Exception.
     */
    fun startLegacyTracking(){
        Log.d(tag,"<<< startTracking to old")
        val locationCri = Criteria()
        locationCri.accuracy = Criteria.ACCURACY_COARSE
        locationCri.powerRequirement = Criteria.POWER_LOW
        val validLocProvider = locationManager?.getBestProvider(locationCri,true)
        if(validLocProvider != null){
            try {
                Log.d(tag,"@####@ start tracking")
                this.locationManager?.requestLocationUpdates(validLocProvider, 1L, 0.1f,this)
            } catch (ex: SecurityException) {
                throw Exception(ex)
            }
        }
        else{
            Log.d(tag,"<<< failed get provider")
        }
    }

    /**
     * Asks for high-accuracy updates every 20 seconds; the null looper argument means callbacks
     * run on the calling thread's Looper. Nothing is requested if fusedClient is null.
     */
    fun startFusedTracking(){
        val locationRequest = LocationRequest()
        locationRequest.interval = 20000L
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        fusedClient?.requestLocationUpdates(locationRequest, fusedCallback, null)
    }

}
