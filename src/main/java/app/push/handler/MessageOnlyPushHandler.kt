package app.push.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

/**
 * メッセージのみのサーバーPUSH通知
 *
 * メッセージのみの配信では、「rpr_title」,「rpr_picture」のキーが設定されていてOK
 */
class MessageOnlyPushHandler : BaseServerPushHandler() {

	companion object {
		private val TAG = "MsgOnlyHandler"
		private val URL_KEY = "url"
		private val TITLE_KEY = "rpr_title"
		private val BODY_KEY = "rpr_body"

		private val PICTURE_KEY = "rpr_picture"
		private val RICH_URL_KEY = "richUrl"
	}

	override fun handleIntent(context: Context, intent: Intent): Boolean {
		// There is no extras check here, because a missing key makes getStringExtra return null.
		// Only a blank message rejects the push.
		try {
			val title: String? = intent.getStringExtra(TITLE_KEY)
			val msg: String? = intent.getStringExtra(messageKey)
			// msg が空の場合は rpr_body を本文として使う
			val message: String? = if (msg.isNullOrBlank()) intent.getStringExtra(BODY_KEY) else msg
			// body key の値
			val body = intent.getStringExtra(BODY_KEY)

			Log.d(TAG, "@@@ メッセージ : msg : $message, body : $body")
			// This check runs on the fallback result, so the push passes when either messageKey or
			// rpr_body is non-blank.
			if (message.isNullOrBlank()) {
				Log.d(TAG, "@@@ メッセージが設定されていないので処理しない")
				return false
			}
			Log.d(TAG, "@@@ メッセージのみのサーバーPUSH通知のハンドリング開始")
			// MessageOnlyのサーバー配信の写真配信のURLはJSONObjectで送られている
			// A missing or empty rpr_picture gives an empty picture URL. A value that is not a
			// JSON object throws and sends the push to the base class.
			val pictureUrl = if (intent.hasExtra(PICTURE_KEY) && (intent.getStringExtra(PICTURE_KEY) != "")) {
				// Checks if the JSON contains a picture URL param
				if (JSONObject(intent.getStringExtra(PICTURE_KEY)).has(URL_KEY)) {
					JSONObject(intent.getStringExtra(PICTURE_KEY)).get(URL_KEY).toString()
				} else ""
			} else ""

			// 抽出してきた値をJSONObjectに入れる
			val jsonObject = JSONObject()
			// The title may be null, and JSONObject.put with a null value leaves no title key.
			jsonObject.put(TITLE_KEY, title)
			jsonObject.put(BODY_KEY, message)
			// The picture URL is stored under richUrl, not rpr_picture, and is always present even
			// when empty.
			jsonObject.put(RICH_URL_KEY, pictureUrl)

			Log.d(TAG, "@@@ メッセージのみのサーバーPUSH通知のハンドリング開始")
			dispatchPush(context = context, intent = intent, pushType = PushType.MessageOnly, msg = message, jsonPrms = jsonObject)
			return true
		} catch (e: Throwable) {
			Log.e(TAG, "@@@ error occured", e)
			Log.d(TAG, "@@@ 処理せず")
			return super.handleIntent(context, intent)
		}
	}
}
