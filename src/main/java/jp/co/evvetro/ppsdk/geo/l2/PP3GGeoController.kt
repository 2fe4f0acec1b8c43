/*
 * Process-wide singleton that owns the geo components and routes geo broadcasts to them. init must
 * run first: it builds a GeoContext, wires its components and callbacks, registers it with the SDK
 * context and creates a handler on the geo thread. Before init, every call is a no-op because all
 * access is null-safe. Geofence and location intents are posted to that handler so detection runs
 * on the geo thread, while boot and update events call updateGeo(null) on the caller's thread.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import com.google.android.gms.location.LocationResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONException

internal class PP3GGeoController private constructor() {

    companion object {
        private var instance: PP3GGeoController? = null

        /**
         * Creates the instance lazily on the first call; the lock and the second null check keep
         * concurrent first calls from each constructing one.
         */
        fun getInstance(): PP3GGeoController {
            if (instance == null) {
                synchronized(PP3GGeoController::class.java) {
                    if (instance == null) {
                        instance = PP3GGeoController()
                    }
                }
            }

            return instance!!
        }
    }

    var mSdkContext: PP3CSDKContextIF? = null
    private var mGeoContext: GeoContext? = null

    private var mGeoControllerHandler: Handler? = null

    fun init(sdkContext: PP3CSDKContextIF) {
        mSdkContext = sdkContext
        mGeoContext = GeoContext(sdkContext)
        mGeoContext?.setupComponent()
        mGeoContext?.setupCallback()
        mSdkContext?.setGeoContext(mGeoContext)

        // If the geo thread is null, no handler is created, and the posted intent cases below are
        // dropped.
        mGeoContext?.geoThread?.let {
            mGeoControllerHandler = Handler(it.looper)
        }
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun onIntentReceive(intent: Intent) {
        when (intent.action) {
            "jp.pp.geofence.detect" -> {
                mGeoControllerHandler?.post {
                    // Exceptions from posted work are caught here because the @Throws on
                    // onIntentReceive does not cover code that runs later on the looper.
                    try {
                        mGeoContext?.geoDetectManager?.detectGeo(intent)
                    }catch(exception: Exception){
                        // 例外は無視する
                    }
                }
            }
            "jp.pp.geofence.location.changed" -> {
                mGeoControllerHandler?.post{
                    try {
                        // Only the most recent location of the batch is forwarded.
                        if (LocationResult.hasResult(intent)) {
                            val result = LocationResult.extractResult(intent)
                            result?.lastLocation?.also {
                                mGeoContext?.geoDetectManager?.updateGeo(it)
                            }
                        }
                    }catch(exception: Exception){
                        // 例外は無視する
                    }
                }
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // 端末再起動・アプリ更新時
                mGeoContext?.geoDetectManager?.updateGeo(null)
            }
        }
    }

    /**
     * 状態更新を各コンポーネントに反映する。
     * @param sdkThread SDKスレッド
     */
    fun updateState(sdkThread: HandlerThread){
        val context = mSdkContext
        context?.debugLogGenerator?.generateDebugLog("debug", "ジオ制御 状態更新", null)

        // Passes the new SDK thread on in the order log generator, resource manager, detect
        // manager.
        mGeoContext?.geoLogGenerator?.updateState(sdkThread)
        mGeoContext?.geoResourceManager?.updateState(sdkThread)
        mGeoContext?.geoDetectManager?.updateState(sdkThread)
    }

}
