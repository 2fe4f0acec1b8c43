/*
 * Returns the package name alone, with no device details.
 */
package jp.co.evvetro.ppsdk.core.util

import android.content.Context

/**
 * The app as the SDK's servers know it: its package name.
 */
object DeviceInfo {
    fun describe(context: Context): String = context.packageName
}
