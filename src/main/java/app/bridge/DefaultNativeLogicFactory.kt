/*
 * Maps a method name sent over the bridge to a new handler object for that name. Each call creates
 * a fresh instance, so state survives between calls only in shared places such as a companion
 * object. Unlisted names and appKill give null, and the caller decides what follows.
 */
package app.bridge

import jp.co.quarotia.QuarotiaFlutterApplication
import logic.MethodHandler

/**
 * ネイティブ基幹機能
 */
class DefaultNativeLogicFactory {
    companion object {
        private const val TAG = "DefaultNativeLogicFactory"
    }

    /**
     * Matching is exact and case sensitive: "isAvailableNetwork" gives a CheckNetworkStatusLogic,
     * while "isavailablenetwork" falls through to null.
     */
    fun create(methodName: String): MethodHandler? { // invokeMethod名とJSON送信のための各処理の対応付け
        when (methodName) {
            "supcoloWebView" -> return SupcoloWebViewLogic()
            "saveUserAndPass" ->return StoreAuthInfoLogic()
            "clearUserInfo" -> return ClearUserInfoLogic()
            "clearCachedReservations" -> return ClearCachedReservationsLogic()
            "startApplication" -> return StartAppLogic()

            "hasReceiveSrvPushAuth" -> return ConfirmServerPushAuthLogic()  // サーバからのPUSH通知許可の有無
            "confirmHasProcForReturnBG" -> return ConfirmAfterProcForRetBGLogic() // 後処理確認
            "changeBrightness" -> return ChangeBrightnessLogic()  // 画面の明るさ設定
            "openUrlOnOtherApp" -> return OpenUrlLogic()// URLを別アプリで開く
            "trackingEvent" -> return AppTrackingLogic()    // アナリティクス
            "applyUserProfile" -> return ApplyUserProfileLogic()  // ユーザ情報
            "applyEnvParams2Native" -> return ApplyEnvParamsLogic()
            "sendCustomerId2GP" -> return SendCustomerIdToGpLogic()
            "appKill" -> {
                // Clears the main activity on the application instance and returns null, so no
                // handler runs for this name. With no application instance, !! throws to the
                // caller.
                QuarotiaFlutterApplication.instance!!.mainActivity = null
                return null
            }
            "getDefaultRegion" -> return GetDefaultRegionLogic()
            "changeSoftInputMode" -> return ChangeSoftInputModeLogic()
            "storePreferences" -> return StorePreferencesLogic()
            "getDeviceLocale" -> return DeviceLocaleInfoLogic()

            // LOCATION関連
            "getLocationServiceStat" -> return CheckLocationPermissionLogic()
            "getCurrentLocation" -> return LocationInfoLogic()
            "openLocPermissionView" -> return OpenLocationSettingLogic()

            // お得なお知らせ関連
            "manageNewsIds" -> return NewsIdManageLogic()

            // 各種画面遷移関連
            "openAppSettingView" -> return OpenAppSettingLogic()
            "isAppFirstOpen" -> return ConfirmAppFirstOpenLogic()

            // 予約関連
            "countupReserved" -> return CountupReservedLogic()

            // Prefs関連
            "AIBeaconPush" -> return SetAiBeaconPushFlgLogic()

            "EvveTro" -> return PpSdkLogic()

            // ネットワーク関連
            "isAvailableNetwork" -> return CheckNetworkStatusLogic()
        }
        // The handlers returned above include both JsonActionHandler and AsyncMethodHandler
        // implementations, so the caller has to check which kind it received.
        return null
    }
}
