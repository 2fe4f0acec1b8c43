/*
 * Decides whether geo is enabled from three inputs: the SDK state, the app setting and the remote
 * stop flag. Any one of them can turn geo off.
 */
package jp.co.evvetro.ppsdk.geo.storage

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateAccessorIF

/**
 * ジオ機能の有効／無効を返す（SDK稼働中・アプリ設定・リモート停止）
 */
internal class GeoStateProvider(private val sdkContext: PP3CSDKContextIF) : PP3GGeoStateAccessorIF {

    // Loading 中は前回の値を返す
    private var cachedState = false

    override val geoState: Boolean
        get() {
            cachedState = when (sdkContext.ppsdkStateAccessor.getPPSdkState()) {
                PP3CPPSdkState.WORK -> true
                // Example: WORK followed by LOADING gives true both times, while a stopped state
                // followed by LOADING gives false.
                PP3CPPSdkState.LOADING -> cachedState
                else -> false
            }
            if (!cachedState) return false
            if (!sdkContext.appSettingAccessor.geoStart) return false
            // Only a stop flag of true disables geo. A value of false, or a missing value that
            // falls back to the default false, keeps it on.
            return sdkContext.remoteConfigAccessor.getValue("geoarea.geoarea_stop", Boolean::class.java, false) != true
        }
}
