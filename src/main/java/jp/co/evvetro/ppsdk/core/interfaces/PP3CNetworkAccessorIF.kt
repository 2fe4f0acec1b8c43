/*
 * Contract for HTTP access: app authentication, a user-info lookup, a generic request and batched
 * log upload. The companion builds the fixed endpoint URLs and a default user agent. The request
 * methods return a Pair of two nullable strings, and implementations decide what each holds.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import org.json.JSONException

interface PP3CNetworkAccessorIF {

    fun requestAppAuth(projectId: String, ppApiKey: String, projectName: String): Pair<String?, String?>
    @Throws(JSONException::class)
    fun requestGetUserInfo(userId: String, ppApiKey: String, signature: String): Pair<String?, String?>
    @Throws(JSONException::class)
    fun requestUrl(
        method: String,
        headers: HashMap<String, String>,
        url: String,
        queryParams: HashMap<String, String>,
        requestBody: String,
    ): Pair<String?, String?>
    /**
     * It returns nothing, and the declared InterruptedException lets implementations block while
     * sending.
     */
    @Throws(InterruptedException::class)
    fun sendMultiLog(headers: HashMap<String, String>, url: String, logs: ArrayList<PP3CLogSendObj>)

    companion object {
        const val HTTP_REQUEST_GET = "GET"
        const val HTTP_REQUEST_POST = "POST"
        const val PREFIX_APP_AUTH = "PP3API-APPAUTH"
        const val PREFIX_GET_USER_INFO = "PP3API-USERINFO"

        // The URL is computed on each access from the private domain helper, so both endpoint URLs
        // share one host.
        val appAuthUrl: String get() = "https://${getAppAuthDomain()}/api/appauth"
        private fun getAppAuthDomain(): String {
            return "sdk-api.example"
        }

        val userInfoUrl: String get() = "https://${getAppAuthDomain()}/api/userinfo"
        // Any exception while reading the property yields null, and an unset property also gives
        // null.
        val defaultUserAgent: String? get() = try { System.getProperty("http.agent") } catch (e: Exception) { e.message; null }
    }
}
