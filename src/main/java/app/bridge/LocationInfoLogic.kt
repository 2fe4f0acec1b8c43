/*
 * Reports the device's current latitude and longitude from LocationTracker as a JSON result.
 * Without fine location permission it returns at once with the no-permission code and no
 * coordinates. Otherwise it copies lat and lng from the tracker's map and marks success. On
 * failure it fills the shared error keys and switches to the no-permission code when the
 * underlying cause is a SecurityException.
 */
package app.bridge

import android.content.Context
import app.integration.LocationTracker
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject

class LocationInfoLogic : BaseLogic(), JsonActionHandler {
    companion object {
        private val emptyValue = ""
        private val noPermissionCode = "ERR_CD_NO_PERMISSION"

        fun getNoPermissionCode() = noPermissionCode
    }
    override fun handle(ctx: Context, payload: JSONObject?): JSONObject {
        val ret = this.createResult()
        val tracker = LocationTracker.requireInstance()

        if (!tracker.hasFinePermission()) {
            // 位置情報アクセス権なし
            ret.put(BaseLogic.errorKeys.codeKey(), noPermissionCode)
            ret.put(BaseLogic.errorKeys.messageKey(), "not permited")
            return ret
        }
        try {
            val crd: Map<String, Double> = tracker.getCurrentLocation()
            ret.put("lat", crd.get("lat"))
            ret.put("lng", crd.get("lng"))
            ret.success()
            return ret
        } catch(e: Throwable) {
            ret.put(BaseLogic.errorKeys.codeKey(), BaseLogic.errorKeys.errorValue())
            ret.put(BaseLogic.errorKeys.messageKey(), e.localizedMessage)
            // Only the cause is inspected, so a SecurityException thrown directly keeps the
            // generic error code.
            when (e.cause) {
                is SecurityException ->  {
                    ret.put(BaseLogic.errorKeys.codeKey(), noPermissionCode)
                    ret.put(BaseLogic.errorKeys.messageKey(), "not permited")
                }
            }
        }
        return ret
    }
}
