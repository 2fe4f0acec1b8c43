/*
 * Reports whether notices are enabled. Three checks must all pass: the SDK state, the app's
 * noticeStart setting, and the "push.stop" remote config value.
 */
package jp.co.evvetro.ppsdk.notice.storage

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeStateAccessorIF

/**
 * 通知機能の有効／無効を返すクラス。
 */
internal class NoticeStateProvider(private val sdkContext: PP3CSDKContextIF): PP3NNoticeStateAccessorIF {

    // PP SDK ステートが、Loading からWork にまだ切り替わっていない状態を表現するために保存する表現ステートを変数化する
    private var cachedState = checkSdkState()

    // PP SDK ステートが Work 状態に切り替わったか。Loading 中は前回の値を返す。
    fun checkSdkState(): Boolean {
        // WORK gives true, LOADING repeats the last cached answer, and any other state gives
        // false. During construction cachedState still holds Boolean's default of false, so
        // LOADING at that point yields false.
        return when (sdkContext.ppsdkStateAccessor.getPPSdkState()) {
            PP3CPPSdkState.WORK -> true
            PP3CPPSdkState.LOADING -> cachedState
            else -> false
        }
    }

    /**
     * For example, WORK with noticeStart true and push.stop true returns false. If getValue
     * returns null, no value stops the chain, so the result is true.
     */
    override fun getNoticeState(): Boolean {
        // 最新状態のキャッシュ
        cachedState = checkSdkState()
        // Notice 管理がまだ起動していない状態の場合に、無効状態と扱う。
        if (!cachedState) return false

        // アプリ設定状態の判定
        if (!sdkContext.appSettingAccessor.noticeStart) return false
        // 通知全体停止用コンフィグ判定
        sdkContext.remoteConfigAccessor.getValue("push.stop", Boolean::class.java, false)?.let { if (it) return false }

        return true
    }
}
