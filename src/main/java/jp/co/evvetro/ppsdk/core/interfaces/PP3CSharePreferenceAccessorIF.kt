/*
 * Typed key-value storage contract keyed by strings, where most getters take a default for missing
 * keys and removeKey does nothing unless overridden.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CSharePreferenceAccessorIF {

    fun getBoolean(key: String, defaultValue: Boolean) : Boolean
    fun getInt(key: String, defaultValue: Int) : Int
    fun getLong(key: String, defaultValue: Long) : Long
    fun getLogIdx() : Int
    fun getKeyFlag(key: String) : Boolean
    /**
     * Because the default may be null, callers must handle a null result.
     */
    fun getString(key: String, defaultValue: String?) : String?
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun putString(key: String, value: String)
    fun putBoolean(key: String, value: Boolean)
    /**
     * The empty default body makes this optional for implementations.
     */
    fun removeKey(key: String) {}

    companion object {
        /**
         * These shared key names keep notice, geo and beacon last-update entries consistent across
         * callers.
         */
        const val NOTICE_UPDATE_LAST_TIME_KEY = "notice_update_last_time"
        const val GEO_UPDATE_LAST_TIME_KEY = "geo_update_last_time"
        const val BEACON_UPDATE_LAST_TIME_KEY = "beacon_update_last_time"
    }
}
