/*
 * Keeps the app frequency setting and its modified time in private shared preferences.
 * FrequencyController reads the text back and parses it on each check.
 */
package jp.co.evvetro.ppsdk.notice.storage

import android.content.Context
import org.json.JSONObject

/**
 * アプリフリークエンシーファイル(appfrequency.json.gz)の保存・取得
 */
class AppFrequencyAccessor(private val context: Context) {
    /**
     * The preferences are looked up on each access rather than held.
     */
    private val prefs get() = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3n_app_frequency", Context.MODE_PRIVATE)

    /**
     * Stores the file and its S3 modified time. A file that is not a JSON object is refused.
     */
    fun setAppFrequency(data: String, lastModified: Long): Boolean {
        try {
            // The data is parsed only to validate it, and the original text is what gets stored.
            JSONObject(data)
        } catch (e: Exception) {
            return false
        }
        prefs.edit().putString("app_frequency", data).putLong("app_frequency_time", lastModified).apply()
        return true
    }

    fun getAppFrequency(): String? = prefs.getString("app_frequency", null)

    /**
     * contains separates a time that was never stored, which gives null, from a stored 0.
     */
    fun getAppFrequencyTime(): Long? =
        if (prefs.contains("app_frequency_time")) prefs.getLong("app_frequency_time", 0) else null
}
