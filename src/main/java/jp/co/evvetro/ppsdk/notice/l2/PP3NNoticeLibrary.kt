/*
 * Plugs the notice feature into the SDK as a library object. initLibrary stores the SDK context,
 * records the notice version and sets up the controller singleton. updateState forwards to that
 * controller, and requestLibraryPermissionDialog adds the notification permission to the caller's
 * list when it is needed. initLibrary must come first, because updateState on a lateinit
 * controller that was never set throws.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.util.NotificationUtil

/**
 * 通知ライブラリの利用開始
 */
@SuppressLint("StaticFieldLeak")
object PP3NNoticeLibrary : PP3CLibraryIF {
    /**
     * Set by initLibrary; while it is null, the permission request does nothing.
     */
    private var mSdkContext: PP3CSDKContextIF? = null
    private lateinit var noticeController: PP3NNoticeController

    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        mSdkContext = sdkContext

        // バージョン情報を保存
        sdkContext.appSettingAccessor.noticeVer = "3.7.0"

        // 制御インスタンス取得
        noticeController = PP3NNoticeController.getInstance()

        // Must run before the controller gets any push, tap or state call.
        noticeController.init(sdkContext)
    }

    // 外部ライブラリ利用資源要求
    @Throws(PackageManager.NameNotFoundException::class)
    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>)  {
        val sdkContext = mSdkContext ?: return

        // Only on Android 13 and later: an app targeting below 33 gets a notification channel
        // created, while an app targeting 33 or later gets POST_NOTIFICATIONS added to permitList
        // only when it is currently denied.
        val applicationContext = sdkContext.applicationContext

        // 通知関連パーミッション
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android13以降は、ターゲットを33以降にしないと通知が表示されない
            if (Build.VERSION_CODES.TIRAMISU > applicationContext.applicationInfo.targetSdkVersion ) {
                // 通知チャンネルを生成
                NotificationUtil.createNotificationChannel(sdkContext)
            } else {
                // 通知に関するパーミッションチェック
                val permResult = ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.POST_NOTIFICATIONS)
                // 確認ダイアログ表示
                if (permResult == PackageManager.PERMISSION_DENIED) permitList.add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // 状態更新
    override fun updateState(sdkThread: HandlerThread) {
        // Throws if initLibrary has not yet set noticeController.
        noticeController.updateState(sdkThread)
    }
}
