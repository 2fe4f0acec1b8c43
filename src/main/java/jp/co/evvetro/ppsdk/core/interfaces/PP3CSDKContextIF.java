/*
 * Components and libraries find one another by asking this context instead of holding each other
 * directly. Only the application, geo and notice contexts have setters. The geo and notice slots
 * are typed Object, so the core needs no compile-time dependency on those libraries. A caller that
 * casts a slot to the wrong type fails at run time.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.content.Context;

/**
 * The SDK context handed to every component and library: the application context and the SDK's
 * shared components. The geo and notice contexts are kept as plain objects that their libraries
 * cast back.
 */
public interface PP3CSDKContextIF {

    Context getApplicationContext();
    void setApplicationContext(Context applicationContext);

    PP3CAppSettingAccessorIF getAppSettingAccessor();
    PP3CSharePreferenceAccessorIF getSharePreferenceAccessor();
    PP3CDebugLogGeneratorIF getDebugLogGenerator();
    PP3CUserDataAccessorIF getUserDataAccessor();
    /**
     * The accessor and the manager are separate views, and one object may serve both.
     */
    PP3CUserDataManagerIF getUserDataManager();
    PP3CTaskManagerIF getTaskManager();
    PP3CRemoteConfigAccessorIF getRemoteConfigAccessor();
    PP3CDetectNoticeManagerIF getDetectNoticeManager();
    PP3CPPSdkStateAccessorIF getPpsdkStateAccessor();
    PP3CNetworkAccessorIF getNetworkAccessor();
    PP3CCheckInControllerIF getCheckInController();
    PP3CS3ResourceAccessorIF getS3ResourceAccessor();
    PP3CS3ResourceManagerIF getS3ResourceManager();
    PP3CLogDBAccessorIF getLogDBAccessor();
    PP3CLogSenderManagerIF getLogSenderManager();

    Object getGeoContext();
    void setGeoContext(Object geoContext);
    Object getNoticeContext();
    void setNoticeContext(Object noticeContext);
}
