/*
 * Recognises a server push carrying maido information and dispatches it as
 * PushType.MaidoInformation. It needs a non-blank "maido" extra and a non-blank message, and
 * copies both into the JSON object passed to dispatchPush.
 */
package app.push.handler

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

/**
 * まいど情報のサーバーPUSH通知は「maido」キーとメッセージの中身が空でないことが必須
 */
class MaidoPushHandler : BaseServerPushHandler() {

    companion object {
        private val TAG = "MaidoMsgHandler"
        private val MAIDO_KEY = "maido"
    }

    override fun handleIntent(context: Context, intent: Intent): Boolean {
        // Unlike the campaign handler, a null extras bundle returns false here instead of going to
        // the base class.
        if (intent.extras == null) {
            Log.e(TAG, "@@@ intent extras is null ")
            return false
        }

        val intentExtra: Bundle? = intent.extras
        try {
            val maidoInformation: String? = intentExtra?.getString(MAIDO_KEY)
            val message = intent.getStringExtra(messageKey)
            if (maidoInformation.isNullOrBlank() || message.isNullOrBlank()) {
                Log.d(TAG, "@@@ 予約のサーバーPUSHではない")
                return false
            }

            val jsonObject = JSONObject()
            jsonObject.put(MAIDO_KEY, maidoInformation)
            jsonObject.put(messageKey, message)

            Log.d(TAG, "@@@ まいどのサーバーPUSH通知のハンドリング開始")
            // ディスパッチ
            dispatchPush(context, intent, PushType.MaidoInformation, message, jsonObject)
        } catch (e: Throwable) {
            Log.e(TAG, "@@@ error occured", e)
            // Only a thrown exception reaches the base class; a successful dispatch falls through
            // to return true.
            return super.handleIntent(context, intent)
        }
        return true
    }
}
