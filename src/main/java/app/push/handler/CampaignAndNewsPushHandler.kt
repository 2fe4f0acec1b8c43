/*
 * Recognises a campaign or news server push and dispatches it as PushType.CampaignAndNews, with a
 * JSON object holding only the web URL. Without a non-blank "web" extra and message it returns
 * false. A null extras bundle or a thrown exception goes to the base handleIntent.
 */
package app.push.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

/**
 *
 * お知らせ、キャンペーンのサーバーPUSH通知は「web」キーが必須で「web」に自身の遷移したい画面のURLを設定する
 *
 * キャンペーンとお知らせの両方で同じデータモデルを使う
 */
class CampaignAndNewsPushHandler : BaseServerPushHandler() {

    companion object {
        private val TAG = "CampaignAndNewsHandler"
        private val WEB_KEY = "web"
    }

    override fun handleIntent(context: Context, intent: Intent): Boolean {
        if (intent.extras == null) {
            Log.e(TAG, "@@@ intent extras is null ")
            return super.handleIntent(context, intent)
        }
        val extras = intent.extras
        try {
            val webUrl: String? = extras?.getString(WEB_KEY)
            val msg = intent.getStringExtra(messageKey)
            // Both values must be non-blank, so a whitespace-only string counts as missing, and
            // the false result skips the base class.
            if (webUrl.isNullOrBlank() || msg.isNullOrBlank()) {
                Log.d(TAG, "@@@ キャンペーンのサーバーPUSHではない")
                return false
            }

            Log.d(TAG, "@@@ キャンペーン・お知らせのサーバーPUSH通知のハンドリング開始")
            val jsonObject = JSONObject()
            jsonObject.put(WEB_KEY, webUrl)
            dispatchPush(context, intent, PushType.CampaignAndNews, msg, jsonObject)
            return true
        } catch (e: Throwable) {
            Log.e(TAG, "@@@ error occured", e)
        }
        return super.handleIntent(context, intent)
    }
}
