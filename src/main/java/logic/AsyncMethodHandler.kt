/*
 * A bridge job that answers through the given callback rather than a return value; params may be
 * null.
 */
package logic

import android.content.Context
import channel.BridgeRouter
import org.json.JSONObject

interface AsyncMethodHandler : MethodHandler {
    fun handle(ctx: Context, params: JSONObject?, handler: BridgeRouter.Callback)
}
