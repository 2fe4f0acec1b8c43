/*
 * Maps each user value to its own preferences key and treats null as removal, so a cleared value
 * reads back as null. User segments live as one JSON object under "userSegment" and are rewritten
 * whole on each change.
 */
package jp.co.evvetro.ppsdk.core.userdata

import android.os.HandlerThread
import java.util.UUID
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataManagerIF
import org.json.JSONObject

/**
 * The user's data, kept in the preferences: the SDK's uuid (made once), the advertising id, the
 * push token, the push member id, the log link id and the user segments.
 */
internal class UserDataStore(private val prefs: PP3CSharePreferenceAccessorIF) : PP3CUserDataAccessorIF, PP3CUserDataManagerIF {

    private fun put(key: String, value: String?) = if (value == null) prefs.removeKey(key) else prefs.putString(key, value)

    /**
     * Synchronized so two first callers can't each store a different random UUID; after
     * setUuid(null) the next read makes a new one.
     */
    @Synchronized
    override fun getUuid(): String = prefs.getString("uuid", null) ?: UUID.randomUUID().toString().also { prefs.putString("uuid", it) }
    override fun setUuid(uuid: String?) = put("uuid", uuid)
    override fun getOlduuid() = prefs.getString("olduuid", null)
    override fun setOlduuid(olduuid: String?) = put("olduuid", olduuid)
    override fun getAdid() = prefs.getString("adid", null)
    override fun setAdid(adid: String?) = put("adid", adid)
    /**
     * Three states: null when the key is missing, otherwise the stored Boolean.
     */
    override fun getAdTrackingLimit(): Boolean? = if (prefs.getKeyFlag("adTrackingLimit")) prefs.getBoolean("adTrackingLimit", false) else null
    override fun setAdTrackingLimit(isAdTrackingLimit: Boolean?) =
        if (isAdTrackingLimit == null) prefs.removeKey("adTrackingLimit") else prefs.putBoolean("adTrackingLimit", isAdTrackingLimit)
    override fun getDeviceToken() = prefs.getString("deviceToken", null)
    override fun setDeviceToken(deviceToken: String?) = put("deviceToken", deviceToken)
    override fun getPushMemberId() = prefs.getString("pushMemberId", null)
    override fun setPushMemberId(pushMemberId: String?) = put("pushMemberId", pushMemberId)
    override fun getLogLinkId() = prefs.getString("logLinkId", null)
    override fun setLogLinkId(logLinkId: String?) = put("logLinkId", logLinkId)

    /**
     * Reads and parses the whole segment JSON on every call.
     */
    override fun getUserSegment(userSegmentKey: String): String? = userSegmentAll[userSegmentKey]

    /** A null value removes the key. */
    @Synchronized
    override fun setUserSegment(userSegmentKey: String, userSegmentValue: String?) {
        // A fresh map from getUserSegmentAll, changed and written back whole; the lock keeps two
        // updates from losing each other's key.
        val segments = userSegmentAll
        if (userSegmentValue == null) segments.remove(userSegmentKey) else segments[userSegmentKey] = userSegmentValue
        prefs.putString("userSegment", JSONObject(segments as Map<*, *>).toString())
    }

    override fun getUserSegmentAll(): HashMap<String, String> {
        // Missing JSON reads as an empty map; values go through getString, so a number 5 comes
        // back as "5".
        val json = JSONObject(prefs.getString("userSegment", null) ?: "{}")
        return json.keys().asSequence().associateWithTo(HashMap()) { json.getString(it) }
    }

    override fun clearUserSegmentAll() = prefs.removeKey("userSegment")

    override fun updateState(workerThread: HandlerThread) {}
}
