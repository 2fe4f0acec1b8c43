// Stand-in for the Repro SDK (analytics and push service; not served): records what the app hands it.
package io.repro.android

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import io.repro.android.tracking.SearchProperties
import java.util.Date

object Repro {
    var sdkToken: String? = null
    var pushEnabled = false
    var pushRegistrationId: String? = null
    var userId: String? = null
    val userProfiles = HashMap<String, Any>()
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    val searches = mutableListOf<SearchProperties>()
    val receivedPushes = mutableListOf<Map<String, Any?>>()
    val openedPushes = mutableListOf<String>()
    val trackedWebViews = mutableListOf<WebView>()

    fun setup(app: Application, token: String) { sdkToken = token }
    fun enablePushNotification() { pushEnabled = true }
    fun setPushRegistrationID(id: String) { pushRegistrationId = id }
    fun setUserID(id: String) { userId = id }
    fun setStringUserProfile(key: String, value: String) { userProfiles[key] = value }
    fun setDateUserProfile(key: String, value: Date) { userProfiles[key] = value }
    fun track(event: String, properties: Map<String, Any?>) { events.add(event to properties) }
    fun trackSearch(properties: SearchProperties) { searches.add(properties) }
    fun trackNotificationOpened(payload: String) { openedPushes.add(payload) }
    fun startWebViewTracking(webView: WebView, client: Any?) { trackedWebViews.add(webView) }

    fun markPushNotificationReceived(context: Context, data: Map<String, String>) { receivedPushes.add(data) }
    fun markPushNotificationReceived(context: Context, extras: Bundle) {
        receivedPushes.add(extras.keySet().associateWith { extras.get(it) })
    }
}
