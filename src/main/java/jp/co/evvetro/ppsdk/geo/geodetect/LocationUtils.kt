/*
 * Stateless Android checks that location can be used: whether the app holds location permissions,
 * and whether the device's location setting is on. Both read the current state through the given
 * Context on each call.
 */
package jp.co.evvetro.ppsdk.geo.geodetect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

object LocationUtils {

    /**
     * 位置情報権限のチェック
     */
    fun hasLocationPermission(context: Context): Boolean {
        val finePermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarsePermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        val backgroundPermission: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            PackageManager.PERMISSION_GRANTED
        }

        // True only when both fine and coarse location are granted; either one denied gives false.
        return (finePermission == PackageManager.PERMISSION_GRANTED) &&
                (coarsePermission == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * 位置情報が有効か
     */
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager: LocationManager? =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // From API 28 the LocationManager flag is read, and a missing service gives false. Earlier
        // versions read LOCATION_MODE, where an absent setting defaults to 0, which means off.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager?.isLocationEnabled == true
        } else {
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE, 0) != 0
        }
    }
}
