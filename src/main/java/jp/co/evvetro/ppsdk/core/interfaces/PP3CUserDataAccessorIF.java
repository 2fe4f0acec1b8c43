/*
 * User identity storage: get/set pairs for uuid, olduuid, adid, device token, push member ID and
 * log link ID, plus a boxed Boolean ad-tracking flag. It also holds a String-to-String user
 * segment map that is read by key or whole, set by key and cleared all at once.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import java.util.HashMap;

public interface PP3CUserDataAccessorIF {

    String getUuid();
    void setUuid(String uuid);
    String getOlduuid();
    void setOlduuid(String olduuid);
    String getAdid();
    void setAdid(String adid);
    /**
     * Because this is a boxed Boolean, null is a possible value, and assigning it unchecked to a
     * primitive boolean would throw NullPointerException.
     */
    Boolean getAdTrackingLimit();
    void setAdTrackingLimit(Boolean isAdTrackingLimit);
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
