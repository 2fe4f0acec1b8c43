/*
 * PPSDKManager is the app-facing entry point of the SDK and a process-wide singleton that passes
 * most work to one PP3CSDKController and the shared context it exposes. serviceStart authenticates
 * the app on a worker thread, marks the SDK started, saves the permission-request options and then
 * either asks for runtime permissions or refreshes the SDK state. The host activity must forward
 * permission results to onRequestPermissionsResult, which may chain a second background-location
 * request before refreshing state. Setters for service flags, user segments and IDs validate and
 * log their input, and most setters refresh state after writing. Resumed activities also trigger a
 * state refresh through the lifecycle callbacks that are registered when the instance is created.
 */
package jp.co.evvetro.ppsdk.core

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle

import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.ArrayList
import java.util.HashMap

import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import jp.co.evvetro.ppsdk.core.network.request.GzipTextFetcher
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureCallbackHolder
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureDialog
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureLowerHalfView
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.DisclosureModel
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity

import kotlin.jvm.JvmStatic

/**
 * Built only by sharedManager, so one controller and one set of lifecycle callbacks serve the
 * whole process.
 */
@Suppress("KotlinConstantConditions")
class PPSDKManager private constructor(context: Context) : Application.ActivityLifecycleCallbacks {
    /**
     * Created once in init from the context given to the constructor; every public method reaches
     * settings, storage and logging through its mSdkContext.
     */
    private val mSdkController: PP3CSDKController
    /**
     * The worker thread of the most recent serviceStart, kept so that a later start or a stop can
     * interrupt it; null after serviceStop.
     */
    private var mAppAuthThread: Thread? = null

    init {
        mSdkController = PP3CSDKController.createSdkController(context)
    }

    /**
     * Appends a name for each library whose version in app settings is non-null, in a fixed order
     * and joined by "-". For example, with only adidVer and noticeVer set, the result is the fixed
     * prefix followed by "ADID-NOTICE".
     */
    private fun getSuccessMessage(): String {
        val message = StringBuilder("認証に成功しました。ロードしたライブラリ:")
        // true once a library name has been appended, so the next one gets a separator
        var append = false
        if (mSdkController.mSdkContext.appSettingAccessor.adidVer != null) {
            message.append("ADID")
            append = true
        }
        if (mSdkController.mSdkContext.appSettingAccessor.geoVer != null) {
            if (append) {
                message.append("-")
            }
            message.append("GEO")
            append = true
        }
        if (mSdkController.mSdkContext.appSettingAccessor.noticeVer != null) {
            if (append) {
                message.append("-")
            }
            message.append("NOTICE")
            append = true
        }
        // BEACON is always last, so nothing later reads the separator flag and it is left as it
        // is.
        if (mSdkController.mSdkContext.appSettingAccessor.beaconVer != null) {
            if (append) {
                message.append("-")
            }
            message.append("BEACON")
        }
        return message.toString()
    }

    /**
     * Writes the four permission-request flags to preferences. A null map removes all four, and
     * every reader then falls back to its default of true.
     */
    private fun saveSdkOption(option: HashMap<String, String>?) {
        if (option == null) {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)
            return
        }
        // Values go through String.toBoolean, so only "true" in any letter case stores true. "yes"
        // or "1" stores false, and an absent key is removed instead of being stored as false.
        if (option.containsKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_LOCATION_PERMIT, option[SDK_START_OPTION_REQUEST_LOCATION_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)
        }
        if (option.containsKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, option[SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)
        }
        if (option.containsKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT, option[SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)
        }
        if (option.containsKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)) {
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_PUSH_PERMIT, option[SDK_START_OPTION_REQUEST_PUSH_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)
        }
    }

    /**
     * Adds ACCESS_BACKGROUND_LOCATION to the shared list only when the OS, the target SDK, the
     * already-collected permissions and the saved option all allow it; otherwise the list is left
     * as it is.
     */
    private fun addRequestBackLocationPermission(activity: Activity, permissions: ArrayList<String>) {
        try {
            // Below Android 10 there is no separate background-location permission to ask for.
            if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT) {
                return
            }

            val applicationContext: Context = activity.applicationContext
            val pm = applicationContext.packageManager
            // The target SDK of the host app is read from its ApplicationInfo, using the flags
            // overload on Android 13 and later.
            val info =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getApplicationInfo(applicationContext.packageName, PackageManager.ApplicationInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getApplicationInfo(applicationContext.packageName, 0)
                }

            // Background location cannot be requested without any foreground location permission
            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT &&
                PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) &&
                PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                Build.VERSION_CODES.R <= info.targetSdkVersion
            ) {
                return
            }

            // From Android 11 on, background location is not added to a request that already holds
            // other permissions. In that case onRequestPermissionsResult asks for it alone
            // afterwards, under request code 62303.
            if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT && 0 != permissions.size) {
                return
            }

            if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, true) &&
                PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        } catch (e: Exception) {
            // Any failure while reading package info leaves the list without background location.
            return
        }
    }

    /**
     * Gathers every missing permission into one dialog with request code 62301. When nothing is
     * missing, the SDK state is refreshed at once; otherwise the refresh waits for
     * onRequestPermissionsResult.
     */
    fun requestPermissionsIfNeeded(activity: Activity) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示処理 開始", null)
        // Runtime permissions exist only from Android 6, so older devices go straight to the
        // closing log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                val permissions = ArrayList<String>()
                // Fine and coarse location are requested together whenever fine location is denied
                // and the location option is not stored as false.
                if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_LOCATION_PERMIT, true) &&
                    PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) ) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }

                // The controller may add further permissions of its own to the same list before
                // the background-location check, which depends on the list size.
                mSdkController.addLibraryPermissionsIfNeeded(permissions)
                addRequestBackLocationPermission(activity, permissions)

                if (permissions.size > 0) {
                    mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示(リクエスト権限:$permissions)", null)
                    // 62301: request code of the location permission dialog
                    ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), 62301)
                    // Returning here skips the closing log; the flow continues when the dialog
                    // result arrives.
                    return
                } else {
                    mSdkController.updateSDKState(false)
                }
            } catch (e: Exception) {
            }
        }
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示処理 終了", null)
    }

    /**
     * True unless the location, Bluetooth and push options are all stored as false. The
     * background-location option plays no part, so a map with only those three keys set to "false"
     * makes serviceStart skip the permission step.
     */
    private fun isRequestSDKPermission() : Boolean {
        return mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_LOCATION_PERMIT, true) ||
                mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT, true) ||
                mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_PUSH_PERMIT, true)
    }

    // Accepts only alphanumeric values up to maxLength characters
    private fun validationCheck(value: String, maxLength: Int): Boolean {
        // An empty string matches the pattern and passes the length check. "ab-1" fails on the
        // hyphen.
        if (!Regex("^[0-9A-Za-z]*$").matches(value)) {
            return false
        }
        return value.length <= maxLength
    }

    /**
     * Reads the stored UUID and writes it to the debug log.
     */
    fun getPPUUID(): String? {
        val uuid = mSdkController.mSdkContext.userDataAccessor.uuid
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","UUID取得"+" uuid:"+ uuid,null)
        return uuid
    }
    /**
     * Each flag getter reads the stored value from app settings and logs it; nothing is changed.
     */
    fun getServiceFlag(): Boolean {
        val isPPSDKStart = mSdkController.mSdkContext.appSettingAccessor.ppsdkStart
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","PPSDKサービス起動取得"+" ppsdkStart:"+ isPPSDKStart,null)
        return isPPSDKStart
    }
    fun getBeaconServiceFlag(): Boolean {
        val isBeaconStart = mSdkController.mSdkContext.appSettingAccessor.beaconStart
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ビーコンサービス起動取得"+" isBeaconStart:"+ isBeaconStart,null)
        return isBeaconStart
    }
    fun getGeoServiceFlag(): Boolean {
        val isGeoStart = mSdkController.mSdkContext.appSettingAccessor.geoStart
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ジオサービス起動取得"+" isGeoStart:"+ isGeoStart,null)
        return isGeoStart
    }
    fun getNoticeServiceFlag(): Boolean {
        val isNoticeStart = mSdkController.mSdkContext.appSettingAccessor.noticeStart
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","通知サービス起動取得"+" isNoticeStart:"+ isNoticeStart,null)
        return isNoticeStart
    }
    /**
     * Each service-flag setter writes the flag and then refreshes the SDK state, so the change
     * takes effect without waiting for a resume.
     */
    fun setBeaconServiceFlag(isBeaconStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ビーコンサービス起動設定"+" isBeaconStart:"+ isBeaconStart,null)
        mSdkController.mSdkContext.appSettingAccessor.beaconStart = isBeaconStart
        mSdkController.updateSDKState(false)
    }
    fun setGeoServiceFlag(isGeoStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ジオサービス起動設定"+" isGeoStart:"+ isGeoStart,null)
        mSdkController.mSdkContext.appSettingAccessor.geoStart = isGeoStart
        mSdkController.updateSDKState(false)
    }
    fun setNoticeServiceFlag(isNoticeStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","通知サービス起動設定"+" isNoticeStart:"+ isNoticeStart,null)
        mSdkController.mSdkContext.appSettingAccessor.noticeStart = isNoticeStart
        mSdkController.updateSDKState(false)
    }
    fun getUserSegmentHash(): HashMap<String, String> {
        val data = mSdkController.mSdkContext.userDataManager.userSegmentAll
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ユーザーデータハッシュ取得"+" UserSegmentHash:"+ data,null)
        return data
    }
    fun clearUserSegment() {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ユーザセグメントクリア",null)
        mSdkController.mSdkContext.userDataManager.clearUserSegmentAll()
    }
    fun getUserSegmentWithKey(key: String): String? {
        val data = mSdkController.mSdkContext.userDataManager.getUserSegment(key)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ユーザセグメント指定キー取得"+" key:"+key+", segment:"+ data,null)
        return data
    }
    /**
     * The old value is logged before validation, so a rejected call still leaves that log entry.
     */
    fun setUserSegmentWithKey(key: String, value: String?): Boolean {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ユーザセグメント設定"+" 設定前 key:"+key+", oldValue:"+ mSdkController.mSdkContext.userDataManager.getUserSegment(key),null)
        // Keys must be alphanumeric and at most 9 characters: "seg01" passes, "segment123" (10
        // characters) returns false and stores nothing.
        if(!validationCheck(key, 9)){
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ユーザセグメント設定 key validation error",null)
            return  false
        }
        // A null value skips validation and is passed to setUserSegment as it is.
        if(value != null && !validationCheck(value, 9)){
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ユーザセグメント設定 value validation error",null)
            return  false
        }
        mSdkController.mSdkContext.userDataManager.setUserSegment(key, value)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ユーザセグメント設定"+" 設定後 key:"+key+", newValue:"+ mSdkController.mSdkContext.userDataManager.getUserSegment(key),null)
        return  true
    }
    /**
     * Only the length is checked, so any characters are accepted. A 161-character ID returns false
     * and keeps the stored value, and null is stored.
     */
    fun setLogLinkId(logLinkId: String?): Boolean {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ログ連携ID設定"+" 設定前 oldValue:"+mSdkController.mSdkContext.userDataManager.logLinkId,null)
        if (logLinkId != null && logLinkId.length > 160) {
            return false
        }
        mSdkController.mSdkContext.userDataManager.logLinkId  = logLinkId
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ログ連携ID設定"+" 設定後 newValue:"+mSdkController.mSdkContext.userDataManager.logLinkId,null)
        return  true
    }
    fun getLogLinkId(): String? {
        val logLinkId = mSdkController.mSdkContext.userDataManager.logLinkId
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","ログ連携ID取得"+" logLinkId:"+ logLinkId,null)
        return logLinkId
    }
    fun setPushMemberId(pushMemberId: String?): Boolean {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","配信会員ID設定"+" 設定前 oldValue:"+mSdkController.mSdkContext.userDataManager.pushMemberId,null)
        // Null or an alphanumeric string of up to 128 characters is stored; anything else returns
        // false and leaves the stored ID unchanged.
        if(pushMemberId == null || validationCheck(pushMemberId, 128)) {
            mSdkController.mSdkContext.userDataManager.pushMemberId = pushMemberId
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","配信会員ID設定"+" 設定後 newValue:"+mSdkController.mSdkContext.userDataManager.pushMemberId,null)
            return  true
        }
        return  false
    }
    fun getPushMemberId(): String?{
        val pushMemberId = mSdkController.mSdkContext.userDataManager.pushMemberId
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","配信会員ID取得"+" pushMemberId:"+ pushMemberId,null)
        return pushMemberId
    }
    fun getDeviceToken(): String?{
        val deviceToken = mSdkController.mSdkContext.userDataManager.deviceToken
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","デバイストークン取得"+" deviceToken:"+ deviceToken,null)
        return deviceToken
    }

    /**
     * Passes activity, options and callback unchanged to the check-in controller held by the SDK
     * context.
     */
    fun updateLocationAndCheckIn(
        activity: Activity,
        option: HashMap<String, String>?,
        callback: (code: String?, message: String?, result: PPCheckInResult?) -> Unit
    ) {
        mSdkController.mSdkContext.checkInController.updateLocationAndCheckIn(activity, option, callback)
    }

    /**
     * Runs app authentication on a new thread, so the callback is invoked on that worker thread.
     * Codes: "0" success, "1002" no network or an unexpected status, "1003" a 400 or 401 response
     * or a failure while applying the auth result.
     */
    fun serviceStart(activity: Activity, option: HashMap<String, String>?, callback: (code: String, message: String) -> Unit) {
        // Interrupting an earlier start makes that thread drop its result at the interrupt check,
        // so only the newest start applies its outcome.
        mAppAuthThread?.interrupt()
        
        val t = Thread(Runnable {
            try {
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","PPSDK起動 開始", null)

                val connectivityManager = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // A missing active network counts as not connected and fails with "1002" before
                // any request is sent.
                val isNetworkConnected = connectivityManager.activeNetworkInfo?.isConnected ?: false
                if (!isNetworkConnected) {
                    callback("1002", "通信ができませんでした")
                    return@Runnable
                }

                val networkAccessor = mSdkController.mSdkContext.networkAccessor
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","アプリ認証API 実行前", null)
                // The request sends the app package name and the configured auth key; result.first
                // is the status code as a string and result.second the response body.
                val result = networkAccessor.requestAppAuth(PP3CNetworkAccessorIF.appAuthUrl, activity.applicationContext.packageName, mSdkController.mSdkContext.appSettingAccessor.appAuthKey)
                // A stop or a later start interrupted this thread while it waited: its result is dropped.
                if (Thread.currentThread().isInterrupted) return@Runnable

                when (result.first) {
                    "200" -> {
                        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","アプリ認証API 実行後 認証成功", null)
                        // With a null body nothing is applied, but the SDK is still marked started
                        // and reported as a success.
                        result.second?.let { result ->
                            try {
                                PP3CSDKController.applyAppAuthResult(result, mSdkController.mSdkContext)
                            } catch (e: Exception) {
                                mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                                callback("1003", "認証に失敗しました")
                                return@Runnable
                            }
                        }

                        // The started flag is set before the callback, so getServiceFlag already
                        // returns true inside it.
                        mSdkController.mSdkContext.appSettingAccessor.ppsdkStart = true
                        callback("0", getSuccessMessage())

                        // Options are saved after the callback, so they are only persisted when
                        // authentication succeeds.
                        saveSdkOption(option)
                        if (isRequestSDKPermission()) {
                            requestPermissionsIfNeeded(activity)
                        } else {
                            mSdkController.updateSDKState(false)
                        }
                    }
                    "400", "401" -> {
                        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","アプリ認証API 実行後 認証失敗(Code:"+result.first+", Data:"+result.second+")", null)
                        callback("1003", "認証に失敗しました")
                    }
                    else -> {
                        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","アプリ認証API 実行後 認証失敗(Code:"+result.first+", Data:"+result.second+")", null)
                        callback("1002", "通信ができませんでした")
                    }
                }
            } catch (e: Exception){
                mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                try {
                    Thread.currentThread().interrupt()
                } catch (e: Exception) {
                    mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                }
            } finally {
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","PPSDK起動 終了", null)
            }
        })
        
        // Stored before start so that a stop issued right after this call can still interrupt the
        // thread.
        mAppAuthThread = t
        t.start()
    }

    @Suppress("unused")
    fun serviceStop() {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","PPSDK停止 開始", null)
        mAppAuthThread?.interrupt()
        mAppAuthThread = null
        mSdkController.mSdkContext.appSettingAccessor.ppsdkStart = false
        mSdkController.updateSDKState(false)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","PPSDK停止 終了", null)
    }


    /**
     * Runs for every activity of the app that resumes, because the instance is registered as
     * lifecycle callbacks in sharedManager, and each time it refreshes the SDK state.
     */
    override fun onActivityResumed(activity: Activity) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","フォアグラウンドイベント(onActivityStarted) activity:"+ activity.javaClass.name, null)
        mSdkController.updateSDKState(false)
    }

    @Suppress("unused")
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","権限結果処理 開始",null)
        val permissionList: ArrayList<String> = ArrayList(permissions.toList())
        val grantResultList: ArrayList<Int> = ArrayList(grantResults.toList())
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","権限ダイアログ結果(requestCode:"+requestCode+", permissions:"+permissionList+", grantResult:"+grantResultList+"})",null)
        var isAuthBackGroundLocation = false
        // True when the background-location option allows asking, background location is still
        // denied and fine location has been granted.
        if(mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, true) &&
            PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            isAuthBackGroundLocation = true
        }
        // After the location dialog (62301), ask for background location separately (62303)
        if (62301 == requestCode &&
            (isAuthBackGroundLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)){

            val permissions = ArrayList<String>()
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","位置情報権限ダイアログ表示(リクエスト権限:"+permissions+")",null)
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), 62303)
        }
        else{
            mSdkController.updateSDKState(false)
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug","権限結果処理 終了",null)
        }
    }

    /**
     * Internal hooks that let tests reach private state without changing its visibility.
     */
    internal fun testGetSuccessMessage(): String{
        return getSuccessMessage()
    }

    internal fun testGetSDKController(): PP3CSDKController{
        return mSdkController
    }

    /**
     * The callback goes into DisclosureCallbackHolder before any screen opens, so the WebView
     * activity or dialog can invoke it later. WebView mode starts an activity carrying the model's
     * URL path, while both dialog modes hand their view to model.load.
     */
    fun showUserInformationDisclosure(activity: Activity, type: PP3CUserInformationDisclosureType, option: HashMap<String, String>, callback: () -> Unit) {
        try {
            DisclosureCallbackHolder.callback = callback

            val model = DisclosureModel(activity.applicationContext, type, GzipTextFetcher())
            when (type) {
                PP3CUserInformationDisclosureType.WebView -> {
                    val urlPath = model.urlPath
                    val intent = Intent(activity, PP3CUserInformationDisclosureWebViewActivity::class.java)
                    intent.putExtra("INTENT_KEY_HTML_URL_PATH", urlPath)
                    activity.startActivity(intent)
                }
                PP3CUserInformationDisclosureType.Dialog -> {
                    val dialog = DisclosureDialog(activity)
                    model.load(dialog)
                }
                PP3CUserInformationDisclosureType.LowerHalfView -> {
                    val dialog = DisclosureLowerHalfView(activity)
                    model.load(dialog)
                }
            }
        } catch (e: Exception) { /* ignore */ }
    }

    /**
     * Kept so that the constants and static entry points remain reachable under code shrinking.
     */
    @Keep
    companion object {
        /**
         * Option-map keys; the four permit keys double as the preference keys written by
         * saveSdkOption.
         */
        const val CHECKIN_OPTION_LOCATION_ACCURACY_MODE = "locationAccuracyMode"
        const val SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT = "isRequestBackgroundLocationPermit"
        const val SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT = "isRequestBluetoothPermit"
        const val SDK_START_OPTION_REQUEST_LOCATION_PERMIT = "isRequestLocationPermit"
        const val SDK_START_OPTION_REQUEST_PUSH_PERMIT = "isRequestPushPermit"

        /**
         * Does nothing; all setup happens in sharedManager.
         */
        @JvmStatic
        @Deprecated("呼び出し不要になったIF")
        @Suppress("UNUSED_PARAMETER")
        fun init(application: Application) {}
        
        /**
         * Creates the instance under syncObj on the first call and registers it for lifecycle
         * callbacks only then. Every call, including later ones, stores the caller's application
         * context on the SDK context.
         */
        @Suppress("unused")
        @JvmStatic
        fun sharedManager(context: Context): PPSDKManager {
            synchronized(syncObj) {
                if (null == instance) {
                    try {
                        val application = context.applicationContext as Application
                        instance = PPSDKManager(context.applicationContext)
                        application.registerActivityLifecycleCallbacks(instance)
                        instance!!.mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "初期化 終了", null)
                    } catch (e: Exception) {
                    }
                }
                instance!!.mSdkController.mSdkContext.applicationContext = context.applicationContext
                return instance!!
            }
        }

        /**
         * Guarded by syncObj; stays null until the first sharedManager call succeeds.
         */
        private var instance: PPSDKManager? = null
        private val syncObj = Object()
    }

    /**
     * Only the resume callback has work to do; the others are empty.
     */
    override fun onActivityPaused(activity: Activity) {
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }
    override fun onActivityStarted(activity: Activity) {
    }
    override fun onActivityStopped(activity: Activity) {
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
    override fun onActivityDestroyed(activity: Activity) {
    }
}
