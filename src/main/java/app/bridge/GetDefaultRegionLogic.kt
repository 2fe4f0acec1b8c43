/*
 * Answers every request with the fixed region "sg" and ignores the payload. If building the result
 * throws, the throwable's text is stored under exception and the result is marked as a failure.
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject

class GetDefaultRegionLogic : BaseLogic(), JsonActionHandler {
    companion object {
        private val TAG = "GetDefauldRegionLogic"
    }
    override fun handle(ctx: Context, payload: JSONObject?): JSONObject {

        val ret = this.createResult()

        try {
            val defaultRegion = "sg"
            ret.put("defaultRegion", defaultRegion)
            return ret.success()
        } catch (t: Throwable) {
            Log.e(TAG,"error occured,", t)

            ret.put("exception", t.toString())
            ret.failure()
            return ret
        }
    }
}
