/*
 * Recognises a questionnaire server push and dispatches it as PushType.Questionnaire. handleIntent
 * needs non-blank "native", "Questionnaire" and message extras, and native must equal the string
 * Questionnaire. The Questionnaire extra is parsed as a JSON object and passed whole to
 * dispatchPush when it has both title and url. Failed checks return false; null extras or a thrown
 * exception go to the base handleIntent.
 */
package app.push.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

/**
 * アンケートのサーバーPUSH通知はnativeキーの値がQuestionnaireでないとだめ
 *
 * titleキーとurlキーがQuestionnaireキーの中に存在しないとだめ
 *
 * messageKeyの中身が空の場合は処理しない
 */
class QuestionnairePushHandler : BaseServerPushHandler() {

    companion object {
        private val TAG = "QuestionnaireHandler"
        private val NATIVE_KEY = "native"
        private val QUESTIONNAIRE_KEY = "Questionnaire"
    }

    override fun handleIntent(context: Context, intent: Intent): Boolean {
        if (intent.extras == null) {
            Log.e(TAG, "@@@ intent extras is null ")
            return super.handleIntent(context, intent)
        }
        val extras = intent.extras
        try {
            val native: String? = extras?.getString(NATIVE_KEY)
            val questionnaireValue: String? = extras?.getString(QUESTIONNAIRE_KEY)
            val message = intent.getStringExtra(messageKey)
            if (native.isNullOrBlank() || questionnaireValue.isNullOrBlank() || message.isNullOrBlank()) {
                Log.d(TAG, "@@@ アンケートのサーバーPUSHではない")
                return false
            }

            // The match is exact and case-sensitive, so native "questionnaire" returns false.
            if (native != QUESTIONNAIRE_KEY) {
                Log.d(TAG, "@@@ アンケートのサーバーPUSHではない")
                return false
            }

            // A value that is not a JSON object throws here and ends in the base handleIntent, not
            // in false.
            val jsonObject = JSONObject(questionnaireValue)
            if (jsonObject.has("title") && jsonObject.has("url")) {
                Log.d(TAG, "@@@ アンケートのサーバーPUSH通知のハンドリング開始")
                dispatchPush(context, intent, PushType.Questionnaire, message, jsonObject)
                return true
            } else {
                Log.e(TAG, "@@@ アンケートサーバーPUSHの形式が不正")
                return false
            }
        } catch (e: Throwable) {
            Log.e(TAG, "@@@ error occured", e)
        }
        return super.handleIntent(context, intent)
    }
}
