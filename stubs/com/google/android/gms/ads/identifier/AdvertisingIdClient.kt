// Stand-in for Play services' advertising-id client (an app on the device): the id is made on
// the device once and kept in the app's preferences; ad tracking is not limited.
package com.google.android.gms.ads.identifier

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException
import java.util.UUID

object AdvertisingIdClient {
    class Info(private val id: String, private val limitAdTracking: Boolean) {
        fun getId() = id
        fun isLimitAdTrackingEnabled() = limitAdTracking
    }

    @JvmStatic
    @Throws(IOException::class, GooglePlayServicesNotAvailableException::class, GooglePlayServicesRepairableException::class)
    fun getAdvertisingIdInfo(context: Context): Info {
        val prefs = context.getSharedPreferences("play_services_stand_in", Context.MODE_PRIVATE)
        val id = prefs.getString("advertising_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("advertising_id", it).apply()
        }
        // Play services reads the user's real id and setting, and throws when called on the main
        // thread. This stub never throws on the main thread and always reports that tracking is
        // not limited.
        return Info(id, false)
    }
}
