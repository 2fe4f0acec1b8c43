/*
 * Reads the PPGEOResult extra, passes it to onGeoEvent, then writes the result, any inside push id
 * and the continue flag back to the sender as the broadcast's result extras.
 */
package jp.co.evvetro.ppsdk.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

/**
 * ジオイベント（jp.evvetro.android.geo.event）を受け取る連携アプリ用レシーバー。
 * onGeoEvent の戻り値を継続フラグとして、結果をSDKへ返す。
 */
abstract class PPGEOReceiver : BroadcastReceiver() {

    /**
     * Subclasses override this; the default always continues.
     */
    open fun onGeoEvent(context: Context?, geoInfo: PPGEOResult): Boolean = true

    override fun onReceive(context: Context, intent: Intent) {
        // API 33 and later use the typed lookup. Both paths give null for a missing or wrong-typed
        // extra, and then nothing is written back.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("intent_key_geo_result", PPGEOResult::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("intent_key_geo_result") as? PPGEOResult
        } ?: return
        val continueFlag = onGeoEvent(context, result)
        setResultExtras(Bundle().apply {
            putSerializable("intent_key_geo_result", result)
            // Copied only when the sender included it, so the -1 default is never written.
            if (intent.hasExtra("intent_key_inside_push_id")) {
                putInt("intent_key_inside_push_id", intent.getIntExtra("intent_key_inside_push_id", -1))
            }
            putBoolean("intent_key_event_continue_flag", continueFlag)
        })
    }
}
