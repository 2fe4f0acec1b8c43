/*
 * Task scheduling: addTask takes a PP3CBaseTask with an immediate flag chosen per call, and
 * updateState takes a worker HandlerThread. Each JOB_ constant is a task name made of an owner
 * type name, an underscore and a task name, e.g. PP3CLogSenderManager_SendLogTask. Companion
 * repeats all sixteen with equal values in a different order, so renaming a job means changing
 * both copies to keep them the same.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.os.HandlerThread;

public interface PP3CTaskManagerIF {

    /**
     * Here the names are sorted by constant name. Some owners appear twice: PP3CLogSenderManager,
     * PP3GGeoResourceManager, PP3NNoticeController and PP3CLocationLogGenerator each have two
     * jobs, so only the part after the underscore tells those pairs apart.
     */
    String JOB_DELETE_GEO_STATE = "PP3GGeoResourceManager_DeleteGeoStateTask";
    String JOB_DELETE_NOTICE_EVENT = "PP3NNoticeController_DeleteNoticeEventTask";
    String JOB_GET_ADID = "PP3AAdidManager_GetAdidTask";
    String JOB_GET_VL_AREA = "PP3CLocationLogGenerator_VLAreaDataCollectTask";
    String JOB_LOG_DELETE = "PP3CLogSenderManager_DeleteLogTask";
    String JOB_LOG_SEND = "PP3CLogSenderManager_SendLogTask";
    String JOB_REGISTER_BEACON = "PP3BBeaconDetectManager_RegisterBeaconTask";
    String JOB_RESET_GEO_DETECT = "PP3GGeoDetectManager_ResetGeoDetectTask";
    String JOB_RESET_LOCATION_PROVIDER = "PP3CLocationLogGenerator_ResetLocationProviderTask";
    /**
     * This is the only constant name in mixed case (Update), so it must be written exactly as
     * JOB_S3_RESOURCE_Update.
     */
    String JOB_S3_RESOURCE_Update = "PP3CS3ResourceManager_UpdateS3ResourceTask";
    String JOB_UPDATE_BEACON_RESOURCE = "PP3BBeaconResourceManager_UpdateBeaconResourceTask";
    String JOB_UPDATE_DEVICE_TOKEN = "PP3NNoticeController_UpdateDeviceTokenTask";
    String JOB_UPDATE_GEO_RESOURCE = "PP3GGeoResourceManager_UpdateGeoResourceTask";
    String JOB_UPDATE_NOTICE_RESOURCE = "PP3NNoticeResourceManager_UpdateNoticeResourceTask";
    String JOB_USERLOG_GENERATOR = "PP3CUserLogGenerator_UserLogGenerateTask";
    String JOB_WIFILOG_GENERATOR = "PP3CWifiLogGenerator_WifiLogGenerateTask";

    Companion Companion_2 = Companion.$$INSTANCE;

    /**
     * isImmediate is chosen on each call, so the same task type can be added with either setting.
     */
    void addTask(PP3CBaseTask task, boolean isImmediate);

    /**
     * This has the same signature as updateState on the other interfaces here, except the location
     * and Wi-Fi log generators, which also declare NameNotFoundException.
     */
    void updateState(HandlerThread workerThread);

    @SuppressWarnings("unused")
    final class Companion {
        /**
         * Created once when Companion loads; the private constructor prevents any further
         * instance.
         */
        static final PP3CTaskManagerIF.Companion $$INSTANCE = new PP3CTaskManagerIF.Companion();

        /**
         * These are the same sixteen job names as the interface fields, in a different order, so
         * match them by name when editing.
         */
        public static final String JOB_WIFILOG_GENERATOR = "PP3CWifiLogGenerator_WifiLogGenerateTask";
        public static final String JOB_USERLOG_GENERATOR = "PP3CUserLogGenerator_UserLogGenerateTask";
        public static final String JOB_LOG_DELETE = "PP3CLogSenderManager_DeleteLogTask";
        public static final String JOB_LOG_SEND = "PP3CLogSenderManager_SendLogTask";
        public static final String JOB_UPDATE_BEACON_RESOURCE = "PP3BBeaconResourceManager_UpdateBeaconResourceTask";
        public static final String JOB_REGISTER_BEACON = "PP3BBeaconDetectManager_RegisterBeaconTask";
        public static final String JOB_UPDATE_NOTICE_RESOURCE = "PP3NNoticeResourceManager_UpdateNoticeResourceTask";
        public static final String JOB_DELETE_NOTICE_EVENT = "PP3NNoticeController_DeleteNoticeEventTask";
        public static final String JOB_UPDATE_DEVICE_TOKEN = "PP3NNoticeController_UpdateDeviceTokenTask";
        public static final String JOB_UPDATE_GEO_RESOURCE = "PP3GGeoResourceManager_UpdateGeoResourceTask";
        public static final String JOB_DELETE_GEO_STATE = "PP3GGeoResourceManager_DeleteGeoStateTask";
        public static final String JOB_RESET_GEO_DETECT = "PP3GGeoDetectManager_ResetGeoDetectTask";
        public static final String JOB_GET_ADID = "PP3AAdidManager_GetAdidTask";
        public static final String JOB_S3_RESOURCE_Update = "PP3CS3ResourceManager_UpdateS3ResourceTask";
        public static final String JOB_RESET_LOCATION_PROVIDER = "PP3CLocationLogGenerator_ResetLocationProviderTask";
        public static final String JOB_GET_VL_AREA = "PP3CLocationLogGenerator_VLAreaDataCollectTask";

        private Companion() {}
    }
}
