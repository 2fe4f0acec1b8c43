/*
 * Applies one preference change from the nested settingParams object to AppPrefs. The else-if
 * chain picks the first marker key present, so a payload carrying both firstOpen and lang only
 * sets firstOpen. Success is marked after any branch, including one that stored nothing or matched
 * no marker. A missing settingParams leaves the result unsuccessful. Any thrown error is written
 * into the result under "exception".
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import prefs.AppPrefs
import org.json.JSONObject

/**
 * 設定情報保存ロジッククラス
 */
class StorePreferencesLogic : BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "StorePreferencesLogic"
    }

    override fun handle(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResult()
        try {
            if (null != params) {
                if (params.has("settingParams")) {
                    // Throws if settingParams is not a JSON object, which lands in the catch.
                    val settingParams = params.getJSONObject("settingParams")
                    // Only the key's presence matters. Its value is ignored and the flag is always
                    // set to true.
                    if (settingParams.has("firstOpen")) {
                        Log.d(TAG, "@@@ 初回起動フラグON")
                        AppPrefs.setFirstOpen(ctx, true)
                        result.success()
                    } else if (settingParams.has("lastUpdatePopupVersion")) {
                        if (settingParams.has("version")) {
                            // toString().toInt() accepts 3 or "3". "3.1" throws
                            // NumberFormatException, which ends up in the result's exception
                            // entry. The "sg" argument is passed as it stands.
                            AppPrefs.saveLastUpdatePopupVersion(ctx, settingParams["version"].toString().toInt(), "sg")
                        }
                    } else if (settingParams.has("resevationReultForGoingNow")) {
                        // adults and children are saved independently. The reservation is saved
                        // only when both storeInfoStr and reserveInfoStr are non-empty strings.
                        // Malformed JSON in either throws after the counts are already saved.
                        if (settingParams.has("adults")) {
                            AppPrefs.saveAdults(ctx, settingParams.getInt("adults"))
                        }
                        if (settingParams.has("children")) {
                            AppPrefs.saveChildren(ctx, settingParams.getInt("children"))
                        }
                        if (settingParams.has("storeInfoStr") && settingParams.getString("storeInfoStr").isNotEmpty()) {
                            if (settingParams.has("reserveInfoStr") && settingParams.getString("reserveInfoStr").isNotEmpty()) {
                                // Argument order is the parsed reserveInfoStr first, then
                                // storeInfoStr.
                                AppPrefs.saveReservationGoingNow(ctx, JSONObject(settingParams.getString("reserveInfoStr")), JSONObject(settingParams.getString("storeInfoStr")))
                            }
                        }
                    } else if (settingParams.has("resevationReultForLater")) {
                        if (settingParams.has("adults")) {
                            AppPrefs.saveAdults(ctx, settingParams.getInt("adults"))
                        }
                        if (settingParams.has("children")) {
                            AppPrefs.saveChildren(ctx, settingParams.getInt("children"))
                        }
                        if (settingParams.has("storeInfoStr") && settingParams.getString("storeInfoStr").isNotEmpty()) {
                            if (settingParams.has("reserveInfoStr") && settingParams.getString("reserveInfoStr").isNotEmpty()) {
                                // Same rules as the going-now branch, but saved through
                                // saveReservationLater.
                                AppPrefs.saveReservationLater(ctx, JSONObject(settingParams.getString("reserveInfoStr")), JSONObject(settingParams.getString("storeInfoStr")))
                            }
                        }
                    } else if (settingParams.has("showRequestReview")) {
                        // Stores the string "true" whatever value showRequestReview holds.
                        AppPrefs.saveShowRequestReview(ctx, "true")
                        Log.d(TAG, "@@@ ---------------------")
                        Log.d(TAG, "@@@ レビュー依頼表示完了")
                        Log.d(TAG, "@@@ ---------------------")
                    } else if (settingParams.has("lang")) {
                        Log.d(TAG, "@@@ selectLang ${settingParams.getString("lang")}")
                        AppPrefs.saveLanguage(ctx, settingParams.getString("lang"))
                    } else if (settingParams.has("reInsAnnDlg")) {
                        Log.d(TAG, "@@@ 次回アナウンスなしON")
                        AppPrefs.setNextAnnouncementOff(ctx)
                    } else if (settingParams.has("localeSet")) {
                        // setDate and locale are each optional and saved independently.
                        if (settingParams.has("setDate")) {
                            AppPrefs.saveSetDate(ctx, settingParams.getString("setDate"))
                        }
                        if (settingParams.has("locale")) {
                            AppPrefs.saveLocale(ctx, settingParams.getString("locale"))
                        }
                    }
                    // Reached by every branch, so success does not mean anything was saved.
                    result.success()
                } else {
                    Log.e(TAG, "@@@ 不明な指定:$params")
                }
            } else {
                Log.e(TAG, "no parameters exists, $TAG...")
            }
        } catch (t: Throwable) {
            // Unlike the other handlers, the caller also gets the error text.
            result.put("exception", t.toString())
            Log.e(TAG, "error occured,", t)
        }
        return result
    }
}
