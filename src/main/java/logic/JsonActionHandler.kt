/*
 * A bridge job that returns its answer directly; params may be null.
 */
package logic

import android.content.Context
import org.json.JSONObject

interface JsonActionHandler : MethodHandler {
    fun handle(ctx: Context, params: JSONObject?): JSONObject
}
