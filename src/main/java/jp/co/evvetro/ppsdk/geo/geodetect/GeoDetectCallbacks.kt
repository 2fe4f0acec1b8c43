/*
 * Starts geo detection from three places: a periodic task, an inside push relay and a finished
 * resource update. Each entry point hands its work to the geo HandlerThread and returns at once,
 * so the caller never waits for detection or its broadcast. Exceptions thrown on that thread are
 * dropped.
 */
package jp.co.evvetro.ppsdk.geo.geodetect

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoController

/** ジオスレッドで実行する（ブロードキャスト結果待ちで呼び出し元を止めないため） */
private fun postToGeoThread(block: () -> Unit) {
    // Returns without posting anything when the controller has no SDK context or when its geo
    // context is not a PP3GGeoContextIF.
    val geoContext = PP3GGeoController.getInstance().mSdkContext?.geoContext as? PP3GGeoContextIF ?: return
    Handler(geoContext.geoThread.looper).post {
        try {
            block()
        } catch (e: Exception) {
            // 例外は無視する
        }
    }
}

/**
 * 定期ジオ検知タスク：位置情報要求を更新し、最終位置でジオ検知をやり直す
 */
internal class GeoDetectTask(
    private val manager: GeoDetectManager,
    private val sdkContext: PP3CSDKContextIF,
    private val geoContext: PP3GGeoContextIF,
    private val geoPreference: SharedPreferences
) : PP3CBaseTask(PP3CTaskManagerIF.JOB_RESET_GEO_DETECT) {

    override fun doTask(context: Context): Int {
        // Returns 1 when geo is disabled. Otherwise it returns 0 as soon as the work is posted,
        // before that work has run.
        if (!GeoDetectManager.isGeoEnabled) return 1
        Handler(geoContext.geoThread.looper).post {
            try {
                // On the geo thread, the location request is refreshed first without forcing
                // unregistration, and then detection runs again with no new location passed in.
                GeoDetectManager.refreshLocationRequest(sdkContext.applicationContext, manager, forceUnregister = false)
                manager.updateGeo(null)
            } catch (e: Exception) {
                // 例外は無視する
            }
        }
        return 0
    }
}

/**
 * インサイドプッシュ受信時（イベント中継 EventType.geo）のジオ検知
 */
internal class GeoNoticeCallback(private val manager: GeoDetectManager) : (PP3CLibraryRelayDataEntity) -> Unit {
    override fun invoke(data: PP3CLibraryRelayDataEntity) {
        // Relay data with no detect entity or no inside push ID is ignored.
        val insidePushId = data.detectDataEntity?.insidePushId ?: return
        postToGeoThread { GeoDetectManager.detectInsidePush(manager, insidePushId) }
    }
}

/**
 * ジオリソース更新完了時に、新しいデータで検知をやり直す
 */
internal class GeoResetCallback(private val manager: GeoDetectManager) : () -> Unit {
    override fun invoke() {
        postToGeoThread { manager.updateGeo(null) }
    }
}
