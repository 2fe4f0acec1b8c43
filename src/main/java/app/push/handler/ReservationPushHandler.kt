/*
 * Recognises a reservation server push and dispatches it as PushType.Reservation. handleIntent
 * needs a non-blank ticket_type and message, and the ticket type must be MOBILE or RESERVATION.
 * Both values are copied into the JSON object passed to dispatchPush. Null extras and failed
 * checks return false, while a thrown exception goes to the base handleIntent.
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
 * 予約関連のサーバーPUSH通知
 */
class ReservationPushHandler : BaseServerPushHandler() {

    companion object {
        private val TAG = "RsvNotificationHandler"
        private val TICKET_TYPE_KEY = "ticket_type"
        /**
         * These are the accepted ticket_type values, matched exactly, so a lower-case "mobile" is
         * rejected.
         */
        private val MOBILE_KEY = "MOBILE"
        private val RESERVATION_KEY = "RESERVATION"
    }

    override fun handleIntent(context: Context, intent: Intent): Boolean {
        if (intent.extras == null) {
            Log.e(TAG, "@@@ intent extras is null ")
            return false
        }

        val intentExtra: Bundle? = intent.extras
        try {
            val reservationTicketType: String? = intentExtra?.getString(TICKET_TYPE_KEY)
            val message = intent.getStringExtra(messageKey)
            if (reservationTicketType.isNullOrBlank() || message.isNullOrBlank()) {
                Log.d(TAG, "@@@ 予約のサーバーPUSHではない")
                return false
            }

            // An unrecognised ticket type is logged as an error, unlike a missing one, but both
            // return false.
            if (reservationTicketType != MOBILE_KEY && reservationTicketType != RESERVATION_KEY) {
                Log.e(TAG, "@@@ 不明なticket_type:[$reservationTicketType]")
                return false
            }

            val jsonObject = JSONObject()
            jsonObject.put(TICKET_TYPE_KEY, reservationTicketType)
            jsonObject.put(messageKey, message)

            Log.d(TAG, "@@@ 予約関連のサーバーPUSH通知のハンドリング開始")
            // ディスパッチ
            dispatchPush(context, intent, PushType.Reservation, message, jsonObject)
        } catch (e: Throwable) {
            Log.e(TAG, "@@@ error occured", e)
            return super.handleIntent(context, intent)
        }
        return true
    }
}
