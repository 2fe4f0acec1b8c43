/*
 * Answers every setting from one of three sources: the SDK preferences via prefs for values that
 * outlive the process, in-memory fields for library versions and run-time values, and the manifest
 * meta-data, read again through PackageManager on each call. The app key, notice icon and label
 * prefer a value set at run time over the manifest's. Getters never write, so reading a missing
 * value stores nothing.
 */
package jp.co.evvetro.ppsdk.core.setting

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF.Companion as Key
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

/**
 * The SDK's settings: start flags, update times, mesh levels and Firebase ids are kept in the
 * preferences; the app key, notice icon and label come from the manifest's meta-data. The library
 * versions are those of the libraries loaded in this process.
 */
internal class AppSettingAccessor(private val context: Context, private val prefs: PP3CSharePreferenceAccessorIF) : PP3CAppSettingAccessorIF {

    /**
     * Run-time overrides of the manifest values; null means read the manifest. They live only in
     * memory, so a new process starts from the manifest again.
     */
    private var appAuthKeyValue: String? = null
    private var noticeIconValue: Int? = null
    private var noticeLabelValue: String? = null

    /**
     * Null until the matching library calls its setter in this process; never persisted.
     */
    private var adidVersion: String? = null
    private var debugVersion: String? = null
    private var beaconVersion: String? = null
    private var geoVersion: String? = null
    private var noticeVersion: String? = null

    /**
     * No caching: every call asks PackageManager. A manifest without meta-data gives an empty
     * Bundle, so each getter reaches its own default or exception.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun metaData(): Bundle =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()

    /**
     * Fixed values, not read from any store.
     */
    override fun getBuildType() = "release"
    /**
     * A "serverEnv" entry in the preferences wins; without one the environment is "production".
     */
    override fun getServerEnv(): String = prefs.getString("serverEnv", null) ?: "production"
    override fun getPpmVer() = "3.7.0"

    /**
     * Start flags read false until first set.
     */
    override fun getPpsdkStart() = prefs.getBoolean(Key.PREF_KEY_SDK_START, false)
    override fun setPpsdkStart(isPpsdkStart: Boolean) = prefs.putBoolean(Key.PREF_KEY_SDK_START, isPpsdkStart)
    override fun getBeaconStart() = prefs.getBoolean(Key.PREF_KEY_BEACON_START, false)
    override fun setBeaconStart(isBeaconStart: Boolean) = prefs.putBoolean(Key.PREF_KEY_BEACON_START, isBeaconStart)
    override fun getGeoStart() = prefs.getBoolean(Key.PREF_KEY_GEO_START, false)
    override fun setGeoStart(isGeoStart: Boolean) = prefs.putBoolean(Key.PREF_KEY_GEO_START, isGeoStart)
    override fun getNoticeStart() = prefs.getBoolean(Key.PREF_KEY_NOTICE_START, false)
    override fun setNoticeStart(isNoticeStart: Boolean) = prefs.putBoolean(Key.PREF_KEY_NOTICE_START, isNoticeStart)

    /**
     * Update times read 0 until first set.
     */
    override fun getWifiUpdateTime() = prefs.getLong(Key.PREF_KEY_UPDATE_TIME_WIFI_RESOURCE, 0)
    override fun setWifiUpdateTime(wifiUpdateTime: Long) = prefs.putLong(Key.PREF_KEY_UPDATE_TIME_WIFI_RESOURCE, wifiUpdateTime)
    override fun getRemoteconfigUpdateTime() = prefs.getLong(Key.PREF_KEY_UPDATE_TIME_REMOTE_CONFIG, 0)
    override fun setRemoteconfigUpdateTime(remoteconfigUpdateTime: Long) = prefs.putLong(Key.PREF_KEY_UPDATE_TIME_REMOTE_CONFIG, remoteconfigUpdateTime)
    override fun getGeoResourceUpdateTime() = prefs.getLong(Key.PREF_KEY_UPDATE_TIME_GEO_RESOURCE, 0)
    override fun setGeoResourceUpdateTime(geoResourceUpdateTime: Long) = prefs.putLong(Key.PREF_KEY_UPDATE_TIME_GEO_RESOURCE, geoResourceUpdateTime)
    override fun getNoticeResourceUpdateTime() = prefs.getLong(Key.PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE, 0)
    override fun setNoticeResourceUpdateTime(noticeResourceUpdateTime: Long) = prefs.putLong(Key.PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE, noticeResourceUpdateTime)
    override fun getBeaconResourceUpdateTime() = prefs.getLong(Key.PREF_KEY_UPDATE_TIME_BEACON_RESOURCE, 0)
    override fun setBeaconResourceUpdateTime(beaconResourceUpdateTime: Long) = prefs.putLong(Key.PREF_KEY_UPDATE_TIME_BEACON_RESOURCE, beaconResourceUpdateTime)

    override fun getAdidVer() = adidVersion
    override fun setAdidVer(adidVersion: String?) { this.adidVersion = adidVersion }
    override fun getDebugVer() = debugVersion
    override fun setDebugVer(debugVersion: String?) { this.debugVersion = debugVersion }
    override fun getBeaconVer() = beaconVersion
    override fun setBeaconVer(beaconVersion: String?) { this.beaconVersion = beaconVersion }
    override fun getGeoVer() = geoVersion
    override fun setGeoVer(geoVersion: String?) { this.geoVersion = geoVersion }
    override fun getNoticeVer() = noticeVersion
    override fun setNoticeVer(noticeVersion: String?) { this.noticeVersion = noticeVersion }

    /**
     * Mesh levels read 0 until first set.
     */
    override fun getGeoResourceMesh() = prefs.getInt(Key.PREF_KEY_GEO_RESOURCE_MESH, 0)
    override fun setGeoResourceMesh(meshVersion: Int) = prefs.putInt(Key.PREF_KEY_GEO_RESOURCE_MESH, meshVersion)
    override fun getBeaconResourceMesh() = prefs.getInt(Key.PREF_KEY_BEACON_RESOURCE_MESH, 0)
    override fun setBeaconResourceMesh(meshVersion: Int) = prefs.putInt(Key.PREF_KEY_BEACON_RESOURCE_MESH, meshVersion)

    /**
     * Order: a key set at run time, then the manifest's META_DATA_PPSDK_APP_ID, then an empty
     * string.
     */
    override fun getAppAuthKey(): String = appAuthKeyValue ?: metaData().getString(Key.META_DATA_PPSDK_APP_ID) ?: ""
    /**
     * Passing null drops the run-time key, so the next read goes back to the manifest.
     */
    override fun setAppAuthKey(appAuthKey: String?) { appAuthKeyValue = appAuthKey }

    /** Throws when the manifest names no icon, like getNoticeLabel. */
    override fun getNoticeIcon(): Int = noticeIconValue ?: metaData().getInt(Key.META_DATA_PPSDK_NOTICE_ICON).takeIf { it != 0 }
        ?: throw PackageManager.NameNotFoundException(Key.META_DATA_PPSDK_NOTICE_ICON)
    /**
     * Takes only a non-null Int, so once it is set the manifest icon is not read again in this
     * process. Bundle.getInt returns 0 for a missing entry, which is why getNoticeIcon treats 0 as
     * no icon.
     */
    override fun setNoticeIcon(noticeIcon: Int) { noticeIconValue = noticeIcon }

    /** Throws when the manifest names no label; the notice library then uses the app's name. */
    override fun getNoticeLabel(): String = noticeLabelValue ?: metaData().getString(Key.META_DATA_PPSDK_NOTICE_LABEL)
        ?: throw IllegalStateException(Key.META_DATA_PPSDK_NOTICE_LABEL)
    /**
     * Null clears the run-time label, so getNoticeLabel reads the manifest again and throws
     * IllegalStateException if the manifest has none.
     */
    override fun setNoticeLabel(noticeLabel: String?) { noticeLabelValue = noticeLabel }

    /**
     * Firebase ids read null until set; the setters accept only non-null strings, so no id can be
     * cleared through them.
     */
    override fun getFirebaseProjectID() = prefs.getString(Key.PREF_KEY_FIREBASE_PROJECT_ID, null)
    override fun setFirebaseProjectID(firebaseProjectID: String) = prefs.putString(Key.PREF_KEY_FIREBASE_PROJECT_ID, firebaseProjectID)
    override fun getFirebaseApplicationID() = prefs.getString(Key.PREF_KEY_FIREBASE_APPLICATION_ID, null)
    override fun setFirebaseApplicationID(firebaseApplicationID: String) = prefs.putString(Key.PREF_KEY_FIREBASE_APPLICATION_ID, firebaseApplicationID)
    override fun getFirebaseSenderID() = prefs.getString(Key.PREF_KEY_FIREBASE_SENDER_ID, null)
    override fun setFirebaseSenderID(firebaseSenderID: String) = prefs.putString(Key.PREF_KEY_FIREBASE_SENDER_ID, firebaseSenderID)
    override fun getFirebaseSdkApiKey() = prefs.getString(Key.PREF_KEY_FIREBASE_SDK_API_KEY, null)
    override fun setFirebaseSdkApiKey(firebaseSdkApiKey: String) = prefs.putString(Key.PREF_KEY_FIREBASE_SDK_API_KEY, firebaseSdkApiKey)
}
