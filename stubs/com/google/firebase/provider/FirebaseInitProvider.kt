// Stand-in for Firebase's init provider (Firebase is a Google cloud service, not served here): Android
// creates it from the manifest at process start, and it makes the default FirebaseApp from the app's
// Firebase settings (the string resources google_app_id, google_api_key, gcm_defaultSenderId, project_id).
package com.google.firebase.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class FirebaseInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        val context = context!!
        fun setting(name: String) = context.resources.getIdentifier(name, "string", context.packageName)
            .takeIf { it != 0 }?.let { context.getString(it) }
        val appId = setting("google_app_id") ?: return false
        if (FirebaseApp.getApps(context).none { it.getName() == FirebaseApp.DEFAULT_APP_NAME }) {
            // Only four settings are read here. Firebase's FirebaseOptions.fromResource also reads
            // the database URL, storage bucket and tracking id.
            FirebaseApp.initializeApp(context, FirebaseOptions.Builder().setApplicationId(appId).setApiKey(setting("google_api_key") ?: "")
                .setGcmSenderId(setting("gcm_defaultSenderId")).setProjectId(setting("project_id")).build())
        }
        return false
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
