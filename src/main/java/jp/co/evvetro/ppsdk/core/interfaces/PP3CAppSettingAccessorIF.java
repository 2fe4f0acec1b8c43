/*
 * Typed get/set pairs for SDK settings: per-feature start flags, long update times, String version
 * tags, int mesh values, the auth key, notice icon and label, and four Firebase identifiers. The
 * META_DATA_ strings are AndroidManifest meta-data keys and the PREF_KEY_ strings are preference
 * key names whose text matches the accessors, e.g. PREF_KEY_GEO_VER is "geoVer" beside getGeoVer.
 * Companion repeats every key with the same value. getBuildType, getPpmVer and getServerEnv have
 * no setter, so they are read-only through this interface.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.content.pm.PackageManager;

public interface PP3CAppSettingAccessorIF {

    //AndroidMenifestから取得
    String META_DATA_PPSDK_APP_ID = "ppsdk3_app_auth_key";
    /**
     * Only the copies in Companion share these strings, and nothing links the two sets, so any
     * edit to a key must be made in both places.
     */
    String META_DATA_PPSDK_NOBACKGROUND_FLAG = "ppsdk3_nobackground_flag";
    String META_DATA_PPSDK_NOTICE_ICON = "ppsdk3_notice_icon";
    String META_DATA_PPSDK_NOTICE_LABEL = "ppsdk3_notice_label";
    /**
     * Unlike the other meta-data keys, this one has no ppsdk3_ prefix, so it must be written
     * exactly as shown.
     */
    String META_DATA_SAVE_REQUEST_HISTORY_FLAG = "save_request_history_flag";

    /**
     * Here the keys are sorted by constant name, while Companion groups them by kind; match
     * entries by name, not position, when comparing the two lists.
     */
    String PREF_KEY_ADID_VER = "adidVer";
    String PREF_KEY_BEACON_RESOURCE_MESH = "beaconResourceMesh";
    String PREF_KEY_BEACON_START = "isBeaconStart";
    String PREF_KEY_BEACON_VER = "beaconVer";
    String PREF_KEY_DEBUG_VER = "debugVer";
    String PREF_KEY_FIREBASE_APPLICATION_ID = "firebaseApplicationID";
    String PREF_KEY_FIREBASE_PROJECT_ID = "firebaseProjectID";
    String PREF_KEY_FIREBASE_SDK_API_KEY = "firebaseSdkApiKey";
    String PREF_KEY_FIREBASE_SENDER_ID = "firebaseSenderID";
    String PREF_KEY_GEO_RESOURCE_MESH = "geoResourceMesh";
    String PREF_KEY_GEO_START = "isGeoStart";
    String PREF_KEY_GEO_VER = "geoVer";
    String PREF_KEY_NOTICE_START = "isNoticeStart";
    String PREF_KEY_NOTICE_VER = "noticeVer";
    String PREF_KEY_SDK_START = "isSdkStart";
    String PREF_KEY_UPDATE_TIME_BEACON_RESOURCE = "beaconUpdateTime";
    String PREF_KEY_UPDATE_TIME_GEO_RESOURCE = "geoResourceUpdateTime";
    String PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE = "noticeResourceUpdateTime";
    String PREF_KEY_UPDATE_TIME_REMOTE_CONFIG = "remoteconfigUpdateTime";
    String PREF_KEY_UPDATE_TIME_WIFI_RESOURCE = "wifiUpdateTime";

    /**
     * Holds the one Companion instance; the constants on Companion are static, so this field only
     * gives a reference to that object.
     */
    Companion Companion_2 = Companion.$$INSTANCE;

    //設定ファイルのタイプ
    String getBuildType();

    boolean getPpsdkStart();
    void setPpsdkStart(boolean isPpsdkStart);

    boolean getBeaconStart();
    void setBeaconStart(boolean isBeaconStart);
    boolean getGeoStart();
    void setGeoStart(boolean isGeoStart);
    boolean getNoticeStart();
    void setNoticeStart(boolean isNoticeStart);

    //設定ファイルの更新日情報
    long getWifiUpdateTime();
    /**
     * The wifi and beacon update-time keys ("wifiUpdateTime", "beaconUpdateTime") drop the
     * Resource word that the geo and notice keys carry, so the key text does not follow the
     * accessor names exactly.
     */
    void setWifiUpdateTime(long wifiUpdateTime);
    long getRemoteconfigUpdateTime();
    void setRemoteconfigUpdateTime(long remoteconfigUpdateTime);
    long getGeoResourceUpdateTime();
    void setGeoResourceUpdateTime(long geoResourceUpdateTime);
    long getNoticeResourceUpdateTime();
    void setNoticeResourceUpdateTime(long noticeResourceUpdateTime);
    long getBeaconResourceUpdateTime();
    void setBeaconResourceUpdateTime(long beaconResourceUpdateTime);

    //設定ファイルのバージョン
    String getPpmVer();
    /**
     * getPpmVer above has no setter and no PREF_KEY_ constant; the other version getters each have
     * both, e.g. getAdidVer with "adidVer" and getDebugVer with "debugVer".
     */
    String getAdidVer();
    void setAdidVer(String adidVersion);
    String getDebugVer();
    void setDebugVer(String debugVersion);
    String getBeaconVer();
    void setBeaconVer(String beaconVersion);
    String getGeoVer();
    void setGeoVer(String geoVersion);
    String getNoticeVer();
    void setNoticeVer(String noticeVersion);

    //メッシュ設定
    int getGeoResourceMesh();
    /**
     * Both mesh setters take an int named meshVersion, which is separate from the String geoVer
     * and beaconVer values above; the two must not be swapped.
     */
    void setGeoResourceMesh(int meshVersion);
    int getBeaconResourceMesh();
    void setBeaconResourceMesh(int meshVersion);

    //AndroidMenifestから取得するPP
    String getAppAuthKey();
    /**
     * The constant that holds the meta-data string "ppsdk3_app_auth_key" is named
     * META_DATA_PPSDK_APP_ID, not AUTH_KEY.
     */
    void setAppAuthKey(String appAuthKey);
    /**
     * Both notice getters declare the checked PackageManager.NameNotFoundException, so every
     * caller must catch or rethrow it; their setters declare nothing.
     */
    int getNoticeIcon() throws PackageManager.NameNotFoundException;
    void setNoticeIcon(int noticeIcon);
    String getNoticeLabel() throws PackageManager.NameNotFoundException;
    void setNoticeLabel(String noticeLabel);

    String getServerEnv();

    String getFirebaseProjectID();
    void setFirebaseProjectID(String firebaseProjectID);

    String getFirebaseApplicationID();

    void setFirebaseApplicationID(String firebaseApplicationID);

    String getFirebaseSenderID();
    void setFirebaseSenderID(String firebaseSenderID);

    String getFirebaseSdkApiKey();
    void setFirebaseSdkApiKey(String firebaseSdkApiKey);

    //static val値
    @SuppressWarnings("unused")
    final class Companion {

        /**
         * Created once when Companion is loaded; the private constructor below stops any other
         * instance.
         */
        static final Companion $$INSTANCE = new Companion();

        //AndroidMenifestから取得
        public static final String META_DATA_PPSDK_APP_ID = "ppsdk3_app_auth_key";
        public static final String META_DATA_PPSDK_NOBACKGROUND_FLAG = "ppsdk3_nobackground_flag";
        public static final String META_DATA_SAVE_REQUEST_HISTORY_FLAG = "save_request_history_flag";
        public static final String META_DATA_PPSDK_NOTICE_ICON = "ppsdk3_notice_icon";
        public static final String META_DATA_PPSDK_NOTICE_LABEL = "ppsdk3_notice_label";

        /**
         * These are the same preference keys as the interface fields, grouped as start flags,
         * update times, versions, mesh and Firebase instead of sorted by name.
         */
        public static final String PREF_KEY_SDK_START = "isSdkStart";
        public static final String PREF_KEY_BEACON_START = "isBeaconStart";
        public static final String PREF_KEY_GEO_START = "isGeoStart";
        public static final String PREF_KEY_NOTICE_START = "isNoticeStart";
        public static final String PREF_KEY_UPDATE_TIME_GEO_RESOURCE = "geoResourceUpdateTime";
        public static final String PREF_KEY_UPDATE_TIME_BEACON_RESOURCE = "beaconUpdateTime";
        public static final String PREF_KEY_UPDATE_TIME_WIFI_RESOURCE = "wifiUpdateTime";
        public static final String PREF_KEY_UPDATE_TIME_REMOTE_CONFIG = "remoteconfigUpdateTime";
        public static final String PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE = "noticeResourceUpdateTime";
        public static final String PREF_KEY_GEO_VER = "geoVer";
        public static final String PREF_KEY_ADID_VER = "adidVer";
        public static final String PREF_KEY_BEACON_VER = "beaconVer";
        public static final String PREF_KEY_NOTICE_VER = "noticeVer";
        public static final String PREF_KEY_DEBUG_VER = "debugVer";
        public static final String PREF_KEY_GEO_RESOURCE_MESH = "geoResourceMesh";
        public static final String PREF_KEY_BEACON_RESOURCE_MESH = "beaconResourceMesh";
        public static final String PREF_KEY_FIREBASE_PROJECT_ID = "firebaseProjectID";
        public static final String PREF_KEY_FIREBASE_APPLICATION_ID = "firebaseApplicationID";
        public static final String PREF_KEY_FIREBASE_SENDER_ID = "firebaseSenderID";
        public static final String PREF_KEY_FIREBASE_SDK_API_KEY = "firebaseSdkApiKey";

        private Companion() {}
    }
}
