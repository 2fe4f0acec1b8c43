// Stand-in for the AppsFlyer SDK's attribution listener (ad-attribution service; not served).
package com.appsflyer

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(map: Map<String, Any>?)
    fun onConversionDataFail(s: String?)
    fun onAppOpenAttribution(map: Map<String, String>?)
    fun onAttributionFailure(s: String?)
}
