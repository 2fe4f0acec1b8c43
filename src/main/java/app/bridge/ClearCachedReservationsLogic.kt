/*
 * Clears one kind of cached data in AppPrefs, picked by the cachedType parameter, and marks the
 * result successful only after a known type has been cleared.
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject
import prefs.AppPrefs

class ClearCachedReservationsLogic: BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "ClearCachedReservationsLogic"
    }

    override fun handle(ctx: Context, jsonobj: JSONObject?): JSONObject {
        val response = createResult()
        if (jsonobj != null) {
            if (jsonobj.has("cachedType")) {
                // For example, cachedType "RESERVATION" calls clearReservations and succeeds; an
                // unknown value returns early without success, and so does a missing key.
                when(jsonobj.getString("cachedType")) {
                    "LOCALTICKETS" -> AppPrefs.clearLocalTickets(ctx)
                    "RESERVATION" -> AppPrefs.clearReservations(ctx)
                    "NETTICKETING" -> AppPrefs.clearNetTickets(ctx)
                    else -> return response
                }
                response.success()
            }
        } else {
            // A null parameter object is only logged; the returned result is not marked
            // successful.
            Log.e(TAG, "no parameters exists, " + Companion.TAG + "...")
        }
        return response
    }
}
