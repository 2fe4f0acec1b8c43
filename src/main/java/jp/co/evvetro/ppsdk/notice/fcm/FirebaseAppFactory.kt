/*
 * Returns a FirebaseApp for the SDK's configured Firebase application ID. It reuses a registered
 * app whose options carry that ID, or else registers a new one built from the SDK's stored
 * application ID, project ID, API key and sender ID.
 */
package jp.co.evvetro.ppsdk.notice.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

object FirebaseAppFactory {

    fun getOrCreateApp(context: Context, sdkContext: PP3CSDKContextIF): FirebaseApp {
        val apps = FirebaseApp.getApps(context.applicationContext)
        var app: FirebaseApp? = null
        if(apps.size > 0) {
            for(existing in apps) {
                if (existing != null) {
                    val options = existing.getOptions()
                    // Matching uses the application ID alone. If the configured ID is null, no
                    // registered app can match, so a new app is always built.
                    if(sdkContext.appSettingAccessor.getFirebaseApplicationID() == options.getApplicationId()) {
                        app = existing
                        break
                    }
                }
            }
        }
        if(app != null) {
            return app
        }

        // Null settings become empty strings, so the builder gets a value for every field.
        val options = FirebaseOptions.Builder()
            .setApplicationId(sdkContext.appSettingAccessor.getFirebaseApplicationID() ?: "")
            .setProjectId(sdkContext.appSettingAccessor.getFirebaseProjectID() ?: "")
            .setApiKey(sdkContext.appSettingAccessor.getFirebaseSdkApiKey() ?: "")
            .setGcmSenderId(sdkContext.appSettingAccessor.getFirebaseSenderID() ?: "")
            .build()
        val size = apps.size
        // If other apps are already registered, the new app is registered under its own fixed name
        // beside them. With none registered, it becomes the default app.
        return if (size > 0){
            FirebaseApp.initializeApp(context.applicationContext, options, "ppsdk.firebaseapp")
        }else{
            FirebaseApp.initializeApp(context.applicationContext, options)
        }
    }
}
