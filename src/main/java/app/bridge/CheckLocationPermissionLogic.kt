/*
 * Reads the location service status from the LocationTracker instance and returns it under
 * serviceStatus in a successful result.
 */
package app.bridge

import android.content.Context
import app.integration.LocationTracker
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject

/**
 * デバイスのGPS設定状態を確認する
 *
 */
class CheckLocationPermissionLogic: BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "CheckLocAccessPermissionLogic"
    }

    override fun handle(ctx: Context, jsonobj: JSONObject?): JSONObject {
        val response = createResult()

        // There is no try block, so anything thrown by requireInstance or getServiceStatus reaches
        // the caller of handle.
        val status = LocationTracker.requireInstance().getServiceStatus()
        response.put("serviceStatus", status)

        response.success()
        return response
    }
}
