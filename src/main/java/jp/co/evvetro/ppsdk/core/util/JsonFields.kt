/*
 * A small helper for reading JSONObject values.
 */
package jp.co.evvetro.ppsdk.core.util

import org.json.JSONObject

/**
 * Non-string values come back as strings, so 5 gives "5".
 */
object JsonFields {
    /** The string under key, or null when the key is missing or JSON null. */
    fun getString(key: String, obj: JSONObject): String? = if (obj.isNull(key)) null else obj.getString(key)
}
