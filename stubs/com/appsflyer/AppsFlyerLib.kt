// Stand-in for the AppsFlyer SDK (ad-attribution service; not served): records what the app hands it.
package com.appsflyer

import android.content.Context

class AppsFlyerLib private constructor() {
    var devKey: String? = null
    var listener: AppsFlyerConversionListener? = null
    var started = false
    var customerId: String? = null
    val events = mutableListOf<Pair<String, Map<String, Any>?>>()

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.devKey = devKey
        this.listener = listener
        return this
    }

    fun start(context: Context) { started = devKey != null }

    fun setCustomerUserId(id: String?) { customerId = id }

    /**
     * This only appends to events. The real SDK sends the event on to AppsFlyer's servers.
     */
    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        events.add(eventName to eventValues)
    }

    companion object {
        private val instance = AppsFlyerLib()
        @JvmStatic fun getInstance() = instance
    }
}
