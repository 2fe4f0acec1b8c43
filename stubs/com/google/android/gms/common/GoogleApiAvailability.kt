// Stand-in for Play services' GoogleApiAvailability (play-services-base, an app on the device):
// the location stand-ins of this folder are always there, so it answers SUCCESS.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    /**
     * This always returns SUCCESS, while the real call checks the device.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
