package jp.co.evvetro.ppsdk.geo.l2

import android.Manifest
import android.content.pm.PackageManager
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * ジオライブラリの利用開始
 */
object PP3GGeoLibrary : PP3CLibraryIF {
    private var mSdkContext: PP3CSDKContextIF? = null

    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        mSdkContext = sdkContext
        // バージョン情報を保存
        sdkContext.appSettingAccessor.geoVer = "3.7.0"
        PP3GGeoController.getInstance().init(sdkContext)
    }

    // 外部ライブラリ利用資源要求（位置情報パーミッション）
    @Throws(PackageManager.NameNotFoundException::class)
    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {
        val context = mSdkContext?.applicationContext ?: return
        for (permission in arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) permitList.add(permission)
        }
    }

    // 状態更新
    override fun updateState(sdkThread: HandlerThread) {
        PP3GGeoController.getInstance().updateState(sdkThread)
    }
}
