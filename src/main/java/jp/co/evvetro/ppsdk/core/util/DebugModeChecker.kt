/*
 * Reads one boolean from the app's manifest meta-data.
 */
package jp.co.evvetro.ppsdk.core.util

import android.content.Context
import android.content.pm.PackageManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF

/**
 * Debug mode (request history kept in the preferences) is on when the manifest's meta-data
 * save_request_history_flag is true.
 */
object DebugModeChecker {
    fun isDebugMode(context: Context): Boolean {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // No meta-data or no such key gives false; the manifest is read again on every call.
        return info.metaData?.getBoolean(PP3CAppSettingAccessorIF.META_DATA_SAVE_REQUEST_HISTORY_FLAG, false) ?: false
    }
}
