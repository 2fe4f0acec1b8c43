/*
 * A worker HandlerThread arrives through updateState, and the device token, push member ID, log
 * link ID and user segment accessors have the same signatures as in PP3CUserDataAccessorIF,
 * without uuid, olduuid, adid or the ad-tracking flag.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.os.HandlerThread;

import java.util.HashMap;

public interface PP3CUserDataManagerIF {

    void updateState(HandlerThread workerThread);
    String getDeviceToken();
    void setDeviceToken(String deviceToken);
    String getPushMemberId();
    void setPushMemberId(String pushMemberId);
    String getLogLinkId();
    void setLogLinkId(String logLinkId);

    String getUserSegment(String userSegmentKey);

    void setUserSegment(String userSegmentKey, String userSegmentValue);

    HashMap<String, String> getUserSegmentAll();

    void clearUserSegmentAll();
}
