/*
 * Connects the geo library to the SDK's library interface. It stores the library version string
 * and hands initialization and state updates to the PP3GGeoController singleton.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.pm.PackageManager
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * ジオライブラリの利用開始
 */
object PP3GGeoLibrary : PP3CLibraryIF {
    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        // バージョン情報を保存
        sdkContext.appSettingAccessor.geoVer = "3.7.0"
        PP3GGeoController.getInstance().init(sdkContext)
    }

    // 外部ライブラリ利用資源要求（位置情報の権限は SDK 本体が要求する）
    @Throws(PackageManager.NameNotFoundException::class)
    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {}

    // 状態更新
    override fun updateState(sdkThread: HandlerThread) {
        PP3GGeoController.getInstance().updateState(sdkThread)
    }
}
