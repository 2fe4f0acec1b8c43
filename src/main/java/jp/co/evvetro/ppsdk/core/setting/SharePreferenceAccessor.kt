/*
 * Wraps one private SharedPreferences file; writes use apply(), so the in-memory value changes at
 * once and the disk write follows asynchronously.
 */
package jp.co.evvetro.ppsdk.core.setting

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

/**
 * The SDK's SharedPreferences.
 */
internal class SharePreferenceAccessor(context: Context) : PP3CSharePreferenceAccessorIF {
    private val prefs = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.preference", Context.MODE_PRIVATE)

    override fun getBoolean(key: String, defaultValue: Boolean) = prefs.getBoolean(key, defaultValue)
    override fun getInt(key: String, defaultValue: Int) = prefs.getInt(key, defaultValue)
    override fun getLong(key: String, defaultValue: Long) = prefs.getLong(key, defaultValue)
    /**
     * True for any stored key, so a stored false can be told from a missing value.
     */
    override fun getKeyFlag(key: String) = prefs.contains(key)
    override fun getString(key: String, defaultValue: String?) = prefs.getString(key, defaultValue)
    override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    override fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    override fun removeKey(key: String) = prefs.edit().remove(key).apply()

    /** The index each log carries: one more than the last one handed out. */
    @Synchronized
    override fun getLogIdx(): Int {
        // Read, increment and write under the lock, so concurrent callers on this instance never
        // get the same index; with nothing stored the first index is 1.
        val idx = prefs.getInt("log_idx", 0) + 1
        prefs.edit().putInt("log_idx", idx).apply()
        return idx
    }
}
