/*
 * Wraps PPSDKManager calls for setup, service start and user identification. Each call returns
 * immediately when AppTracker.isEvveTroDisabled() is true. startSdk initializes the library from
 * the Application, while the other calls go through PPSDKManager.sharedManager for the given
 * context.
 */
package app.integration

import analytics.AppTracker
import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import jp.co.evvetro.ppsdk.core.PPSDKManager

// PPSDKとの連携を制御するクラス
class PpSdkHelper {
    companion object PpSdkController {
        private val tag = "PPSDKManager"



        fun getTag(): String {
            return this.tag
        }

        /**
         * PPSDKのセットアップ
         */
        @Synchronized
        fun startSdk(app: Application) {
            Log.d(tag, "PPSDKサービス起動 setup")
            if (AppTracker.isEvveTroDisabled()){
                return
            }
            // Exceptions from PPSDKManager.init are logged and swallowed, so the caller continues
            // without the SDK; @Synchronized keeps concurrent calls from running init at the same
            // time.
            try {
                // SDK初期化
                Log.d(tag, "ppsdk start setup")

                PPSDKManager.init(app)
            } catch (exp: Exception) {
                Log.e(tag, "error occured...", exp)
            }
        }

        fun startService(ctx: Context, activity: Activity) {
            if (AppTracker.isEvveTroDisabled()){
                return
            }
            Log.d(tag, "PPSDKサービス起動 startPPSDK")
            // Location permission is not requested: the flag is passed as the string "false".
            val parameters = HashMap<String, String>()
            parameters["isRequestLocationPermit"] = false.toString()
            // PPSDK共通ライブラリ 利用開始処理
            PPSDKManager.sharedManager(ctx).serviceStart(
                activity,  // 現在のActivity
                parameters,  // 利用開始処理パラメータ
            ) { code, message ->
                Log.d(
                    tag,
                    "PPSDKサービス起動結果 code:" + code + ", message:" + message
                )
                // PPSDK 利用開始完了
                PPSDKManager.sharedManager(ctx).setGeoServiceFlag(true)
                // In the completion callback the geo service flag is set to true whatever code was
                // reported, then read back only for logging.
                val geoServiceFlag =
                    PPSDKManager.sharedManager(ctx).getGeoServiceFlag()
                Log.d(tag, "ジオサービス起動状態: $geoServiceFlag")
            }
        }

        fun setCustomerId(ctx: Context, crmId: String) {
            if (AppTracker.isEvveTroDisabled()){
                return
            }
            Log.d(tag, "SetCustomerId crmId:" + crmId)
            PPSDKManager.sharedManager(ctx).setLogLinkId(crmId)
        }

        fun setUserGroup (ctx: Context, group: String) {
            if (AppTracker.isEvveTroDisabled()){
                return
            }
            Log.d(tag, "SetUserDataWithKey userGroup:" + group)
            // The group is stored under the fixed segment key "userGroup".
            PPSDKManager.sharedManager(ctx).setUserSegmentWithKey("userGroup", group)
        }
    }

}
