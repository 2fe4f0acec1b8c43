/*
 * Caches one FirebaseApp per holder instance and builds it through FirebaseAppFactory on first
 * request. The lock lives in the companion object and is shared by every instance, so lookups and
 * creation from all holders run one at a time.
 */
package jp.co.evvetro.ppsdk.notice.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

internal class FirebaseAppHolder {

    companion object {
        private val LOCK = Any()
    }

    private var firebaseApp: FirebaseApp? = null

    fun getFirebaseApp(context: Context, sdkContext: PP3CSDKContextIF): FirebaseApp {
        synchronized(LOCK) {
            if(firebaseApp == null) {
                firebaseApp = FirebaseAppFactory.getOrCreateApp(context, sdkContext)
            }
            return firebaseApp!!
        }
    }
}
