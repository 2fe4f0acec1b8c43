/*
 * Passes the saved customer ID to PpSdkHelper unless AppTracker reports that tracking is disabled.
 * If a main activity exists, handle launches a coroutine on the main dispatcher and returns
 * success before that coroutine runs. The coroutine loads the ID from AppPrefs and sets it as both
 * the customer ID and the source of the user group. With no activity the result stays unmarked.
 * The disabled case returns success without touching PpSdkHelper.
 */
package app.bridge

import android.content.Context
import android.util.Log
import analytics.AppTracker
import app.integration.PpSdkHelper
import logic.BaseLogic
import logic.JsonActionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import prefs.AppPrefs

/**
 * PP用のSDKを初期化する
 */
class PpSdkLogic : BaseLogic(), JsonActionHandler
{
    companion object
    {
        val tag = "PPSDKLogic"
    }

    /**
     * アプリが保持しているPPトークンを管理するキー
     *
     */
    private val tokenKey = "pp_sdk_token"

    override fun handle(ctx: Context, params: JSONObject?): JSONObject
    {
        val ret = createResult()

        // Helperでブロックしていたら何もしない
        if (AppTracker.isEvveTroDisabled())
        {
            ret.success()
            return ret
        }

        // アクティビティを取得できない場合は何もしない
        val activity = ctx.findMainActivity()

        if (activity != null)
        {
            // PPSDK初期化
            GlobalScope.launch(Dispatchers.Main) {

                // 保存してあるユーザーのカスタマーID
                val customerId: String? = AppPrefs.loadCustomerId(activity.applicationContext)

                // When no customer ID has been saved yet, the coroutine ends without setting
                // anything.
                if (customerId != null)
                {
                    Log.d(tag, "@@@ customerid:" + customerId)

                    // カスタマーIDとユーザーグループをPP SDKに設定
                    PpSdkHelper.setCustomerId(ctx, customerId)
                    // The user group is the last character of the ID. For example, "10457" gives
                    // group "7".
                    PpSdkHelper.setUserGroup(ctx, customerId.takeLast(1))
                }
            }
            // Success here means only that the coroutine was launched, not that PpSdkHelper was
            // configured.
            ret.success()

        }

        return ret
    }
}
