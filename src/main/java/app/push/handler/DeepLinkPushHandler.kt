/*
 * Recognises a deep-link server push and dispatches it as PushType.DeepLink, using the body as the
 * message. handleIntent reads rpr_title, rpr_body and rpr_url, and takes an optional picture URL
 * out of the JSON in rpr_picture. It copies all four into the JSON object passed to dispatchPush.
 * A blank title, body or URL returns false; null extras or a thrown exception go to the base
 * handleIntent.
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
 * ディープリンクのサーバーPUSH通知はrpr_title、rpr_body、rpr_urlキーの中身が空でないことが必須
 */
class DeepLinkPushHandler : BaseServerPushHandler() {

	companion object {
		private val TAG = "DeepLinkMsgHandler"
		private val URL_KEY = "rpr_url"
		private val TITLE_KEY = "rpr_title"
		private val BODY_KEY = "rpr_body"
		private val PICTURE_KEY = "rpr_picture"
	}

	override fun handleIntent(context: Context, intent: Intent): Boolean {
		if (intent.extras == null) {
			Log.e(TAG, "@@@ intent extras is null ")
			return super.handleIntent(context, intent)
		}

		val extras = intent.extras
		try {
			val title: String? = extras?.getString(TITLE_KEY)
			val body: String? = extras?.getString(BODY_KEY)
			val url: String? = intent.getStringExtra(URL_KEY)
			var pictureUrl: String = ""
			// rpr_picture is parsed before the required keys are checked. A value that is not a
			// JSON object therefore throws and sends even a non-deep-link push to the base class.
			// Without a "url" member, the picture URL stays empty.
			if (intent.hasExtra(PICTURE_KEY) && intent.getStringExtra(PICTURE_KEY)!="") {
				// Check to avoid crash when rpr_picture is empty and we are trying to accessing picture Url from JSON Object
				if(JSONObject(intent.getStringExtra(PICTURE_KEY)).has("url")) {
					pictureUrl = JSONObject(intent.getStringExtra(PICTURE_KEY)).get("url").toString()
				}
			}
			// PUSH通知との区別用
			if (title.isNullOrBlank() || body.isNullOrBlank() || url.isNullOrBlank()) {
				Log.d(TAG, "@@@ DEEPLINKサーバーPUSHではない")
				return false
			} else {
				val jsonObject = JSONObject()
				jsonObject.put(TITLE_KEY, title)
				jsonObject.put(BODY_KEY, body)
				jsonObject.put(URL_KEY, url)
				jsonObject.put(PICTURE_KEY, pictureUrl)

				Log.d(TAG, "@@@ DEEPLINKサーバーPUSH通知のハンドリング開始")
				dispatchPush(context, intent, PushType.DeepLink, body, jsonObject)
				return true
			}
		} catch (e: Throwable) {
			Log.e(TAG, "@@@ error occured", e)
		}
		return super.handleIntent(context, intent)
	}
}
