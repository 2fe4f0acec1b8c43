/*
 * Stores news IDs through NewsIdManager for one of two lists chosen by the payload. target
 * defaults to Campaign and switches to Announcement whenever the given target differs from
 * Campaign's label. setNewsIdList takes precedence over addReadId, and a payload that is null or
 * has neither key still succeeds without doing anything.
 */
package app.bridge

import android.content.Context
import app.integration.IdType
import app.integration.NewsIdManager
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONArray
import org.json.JSONObject

class NewsIdManageLogic : BaseLogic(), JsonActionHandler {
    companion object {
        private val TAG = "NewsIdManageLogic"
    }

    override fun handle(ctx: Context, payload: JSONObject?): JSONObject {

        val ret = this.createResult()

        if(payload == null) {
            ret.success()
            return ret
        }

        var target = IdType.Campaign
        if (payload.has("target") && payload["target"].toString() != target.getLabel()) {
            target = IdType.Announcement
        }

        if (payload.has("setNewsIdList")) {
            // A value that is not a JSON array makes this constructor throw, and handle has no
            // catch, so the exception propagates to the caller.
            val array = JSONArray(payload["setNewsIdList"].toString())
            // LinkedHashSet drops duplicate IDs and keeps first-seen order, so [a, b, a] is saved
            // as [a, b].
            val newsIdSet = LinkedHashSet<String>()
            for (i in 0 until array.length()) {
                val id = array.getString(i)
                newsIdSet.add(id)
            }
            NewsIdManager.saveIds(ctx, target, newsIdSet)
        } else if (payload.has("addReadId")) {
            val id = payload.get("addReadId").toString()
            NewsIdManager.markAsRead(ctx, target, id)
        }
        ret.success()
        return ret
    }
}
