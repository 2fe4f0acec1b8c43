/*
 * There is one controller per process, made on first use by createSdkController. Construction
 * builds the SDK context, starts a dedicated handler thread, loads and initializes each library
 * class the app includes, then sets the first state. Every later state change goes through
 * updateSDKState, which passes that same thread to every component and library. applyAppAuthResult
 * is a static helper that copies a server reply into the settings and preferences.
 */
package jp.co.evvetro.ppsdk.core.l2

import android.content.Context
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.setting.PPSdkStateAccessor
import org.json.JSONObject

/**
 * The SDK's hub: builds the SDK context, loads whichever libraries the app carries (by class
 * name), and hands every state change on to the components and libraries.
 */
class PP3CSDKController private constructor(context: Context) {
    /**
     * Taking applicationContext means the process-long controller never holds an activity.
     */
    val mSdkContext: PP3CSDKContextIF = PP3CSDKContext(context.applicationContext)
    /**
     * Started at construction. The same thread goes to every component and library on each state
     * update.
     */
    private val sdkThread = HandlerThread("PPSDK3C:SDKController").apply { start() }
    private val libraries = ArrayList<PP3CLibraryIF>()

    init {
        mSdkContext.debugLogGenerator.setupCallback()
        for (name in LIBRARY_CLASS_NAMES) {
            // A library class missing from the app is skipped. Any other failure propagates out of
            // the constructor: a class with neither INSTANCE nor a no-argument constructor, or one
            // that doesn't implement PP3CLibraryIF.
            val library = try {
                val cls = Class.forName(name)
                // a Kotlin object library, else a class made with its no-argument constructor
                (try { cls.getField("INSTANCE").get(null) } catch (e: NoSuchFieldException) { cls.getDeclaredConstructor().newInstance() }) as PP3CLibraryIF
            } catch (e: ClassNotFoundException) {
                continue
            }
            // initLibrary runs before the library joins the list, so updateSDKState reaches only
            // initialized libraries.
            library.initLibrary(mSdkContext)
            libraries.add(library)
        }
        // The first state is STOP or WORK, depending on ppsdkStart; construction never sets
        // LOADING.
        updateSDKState(false)
    }

    /**
     * Sets the SDK state (STOP until serviceStart succeeds, LOADING while loading, else WORK) and
     * hands it to the components and libraries, the task manager last so that it schedules the
     * tasks the others queued.
     */
    @Synchronized
    fun updateSDKState(isLoading: Boolean) {
        (mSdkContext.ppsdkStateAccessor as PPSdkStateAccessor).state = when {
            // ppsdkStart is checked first, so a stopped SDK reports STOP even while loading.
            !mSdkContext.appSettingAccessor.ppsdkStart -> PP3CPPSdkState.STOP
            isLoading -> PP3CPPSdkState.LOADING
            else -> PP3CPPSdkState.WORK
        }
        mSdkContext.debugLogGenerator.updateState(sdkThread)
        mSdkContext.userDataManager.updateState(sdkThread)
        mSdkContext.checkInController.updateState(sdkThread)
        mSdkContext.s3ResourceManager.updateState(sdkThread)
        mSdkContext.logSenderManager.updateState(sdkThread)
        for (library in libraries) library.updateState(sdkThread)
        mSdkContext.taskManager.updateState(sdkThread)
    }

    /** Adds the permissions the loaded libraries need to the request. */
    fun addLibraryPermissionsIfNeeded(permissions: ArrayList<String>) {
        for (library in libraries) library.requestLibraryPermissionDialog(permissions)
    }

    companion object {
        /** The libraries the SDK loads when the app carries them. */
        private val LIBRARY_CLASS_NAMES = arrayOf(
            "jp.co.evvetro.ppsdk.geo.l2.PP3GGeoLibrary",
            "jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeLibrary",
        )

        private var controller: PP3CSDKController? = null

        /** The process's controller, made on first use. */
        @Synchronized
        fun createSdkController(context: Context): PP3CSDKController =
            controller ?: PP3CSDKController(context).also { controller = it }

        /** The controller for code that runs without PPSDKManager (WorkManager workers). */
        fun controllerFor(context: Context) = createSdkController(context)

        /**
         * Applies the app authentication reply: update times and mesh levels of the resources
         * (required), start flags, Firebase ids and remote config (when given). Throws on a reply
         * that lacks them or is no JSON.
         */
        fun applyAppAuthResult(body: String, sdkContext: PP3CSDKContextIF) {
            // Settings are written one at a time, so the write is not all-or-nothing. For example,
            // a reply missing geo_resource_mesh throws after the four update times were already
            // stored.
            val json = JSONObject(body)
            val setting = sdkContext.appSettingAccessor
            setting.geoResourceUpdateTime = json.getLong("geo_resource_update_time")
            setting.noticeResourceUpdateTime = json.getLong("notice_resource_update_time")
            setting.beaconResourceUpdateTime = json.getLong("beacon_resource_update_time")
            setting.wifiUpdateTime = json.getLong("wifi_update_time")
            setting.geoResourceMesh = json.getInt("geo_resource_mesh")
            setting.beaconResourceMesh = json.getInt("beacon_resource_mesh")
            // optBoolean falls back to the current value, so a reply without geo_start leaves that
            // flag unchanged.
            setting.geoStart = json.optBoolean("geo_start", setting.geoStart)
            setting.noticeStart = json.optBoolean("notice_start", setting.noticeStart)
            setting.beaconStart = json.optBoolean("beacon_start", setting.beaconStart)
            // When the firebase object is present, all four keys in it are required. A missing key
            // throws after the keys before it were stored.
            json.optJSONObject("firebase")?.let {
                setting.firebaseProjectID = it.getString("project_id")
                setting.firebaseApplicationID = it.getString("application_id")
                setting.firebaseSenderID = it.getString("sender_id")
                setting.firebaseSdkApiKey = it.getString("api_key")
            }
            // serverEnv falls back to the stored setting and is saved under the preference key
            // serverEnv. The remote config update then uses that same value.
            val serverEnv = json.optString("server_env", setting.serverEnv)
            sdkContext.sharePreferenceAccessor.putString("serverEnv", serverEnv)
            json.optJSONObject("remote_config")?.let {
                sdkContext.remoteConfigAccessor.updateRemoteConfig(serverEnv, it.getLong("etag"), it.getString("s3_key"))
            }
        }
    }
}
