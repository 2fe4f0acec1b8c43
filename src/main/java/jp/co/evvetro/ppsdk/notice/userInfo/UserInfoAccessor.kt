/*
 * Persists the user-info JSON text in private shared preferences and parses it back into a
 * PP3NUserInfoEntity. setUserInfo stores the raw string under the same file and key that
 * getUserInfo reads. getUserInfo requires status_code and created, and fills the home, work, other
 * and member-group ID arrays only where their keys are present.
 */
package jp.co.evvetro.ppsdk.notice.userInfo

import android.content.Context
import android.content.SharedPreferences
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeUserInfoAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NUserInfoEntity
import org.json.JSONObject

class UserInfoAccessor(val context: Context) : PP3NNoticeUserInfoAccessorIF {
    override fun getUserInfo(): PP3NUserInfoEntity? {
        var userInfo: PP3NUserInfoEntity? = null

        val pref: SharedPreferences = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3n_user_info", Context.MODE_PRIVATE)
        val userInfoData = pref.getString("user_info", "")
        if (userInfoData != null) {
            try {
                // If the stored text is not a JSON object, this constructor throws and the result
                // stays null.
                val userInfoJson = JSONObject(userInfoData)
                // Both fields are required: getInt and getLong throw when a key is absent or not
                // numeric, and the whole entity is then dropped.
                val statusCode = userInfoJson.getInt("status_code")
                val created = userInfoJson.getLong("created")
                // Each array stays null when its key is absent, so a caller can tell a missing
                // list from an empty one. An empty JSON array yields a zero-length array.
                var homeArray: Array<String>? = null
                var workArray: Array<String>? = null
                var otherArray: Array<String>? = null
                var memberGroupArray: Array<String>? = null
                if (userInfoJson.has("userinfo")) {
                    val userinfo = userInfoJson.getJSONObject("userinfo")
                    if (userinfo.has("poi_geoareatag_id")) {
                        val poiAreaTagIds = userinfo.getJSONObject("poi_geoareatag_id")
                        if(poiAreaTagIds.has("home")){
                            val homeJsonArray = poiAreaTagIds.getJSONArray("home")
                            // Array(n) { ... } builds an array of the JSON array's length, reading
                            // element i into slot i, so the order is kept.
                            homeArray = Array(homeJsonArray.length()){ homeJsonArray.getString(it) }
                        }
                        if(poiAreaTagIds.has("work")){
                            val workJsonArray = poiAreaTagIds.getJSONArray("work")
                            workArray = Array(workJsonArray.length()){ workJsonArray.getString(it) }
                        }
                        if(poiAreaTagIds.has("other")){
                            val otherJsonArray = poiAreaTagIds.getJSONArray("other")
                            otherArray = Array(otherJsonArray.length()){ otherJsonArray.getString(it) }
                        }
                    }
                    // member_group_id sits directly under userinfo, not inside poi_geoareatag_id
                    // like the three area lists.
                    if (userinfo.has("member_group_id")) {
                        val groupJsonArray = userinfo.getJSONArray("member_group_id")
                        memberGroupArray = Array(groupJsonArray.length()){ groupJsonArray.getString(it) }
                    }
                }

                userInfo = PP3NUserInfoEntity(
                    statusCode = statusCode,
                    created = created,
                    poi_geoareatag_id_work = workArray,
                    poi_geoareatag_id_home = homeArray,
                    poi_geoareatag_id_other = otherArray,
                    member_group_id = memberGroupArray
                )
            } catch (_: Exception) {
            }
        }
        return userInfo
    }

    /**
     * The write is asynchronous through apply and always reports true. The text is not validated,
     * so malformed JSON only shows up later as a null from getUserInfo.
     */
    override fun setUserInfo(userInfoData: String): Boolean {
        val pref: SharedPreferences = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3n_user_info", Context.MODE_PRIVATE)
        with (pref.edit()) {
            putString("user_info", userInfoData)
            apply()
        }
        return true
    }
}
