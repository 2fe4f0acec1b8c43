/*
 * Switches the main activity window's soft input mode between resize and pan, as chosen by the
 * softInputMode parameter.
 */
package app.bridge

import android.content.Context
import android.view.WindowManager
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject

/**
 * WebView時のキーボードの挙動
 */
class ChangeSoftInputModeLogic: BaseLogic(), JsonActionHandler {

    companion object {
        private const val TAG = "ChangeSoftInputModeLogic"
    }

    override fun handle(ctx: Context, obj: JSONObject?): JSONObject {
        val response =  createResult()
        obj?.takeIf {
            it.has("softInputMode")
        }?.apply {
            ctx.findMainActivity()?.let {
                // Only "adjustResize" and "adjustPan" change the window; any other value, a
                // missing key, null JSON or no main activity leave the mode unchanged.
                when(getString("softInputMode")) {
                    "adjustResize" -> {
                        it.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                        response.success()
                    }
                    "adjustPan" -> {
                        it.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                        response.success()
                    }
                }
            }
        }
        // This marks the response successful in every case, so the success calls inside the when
        // branches do not change the outcome.
        response.success()
        return response
    }
}
