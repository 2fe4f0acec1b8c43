/*
 * The callback stays private behind getCallback, which returns the same lambda on every call.
 */
package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One log POST: its body, and the callback that gets the response code and body.
 */
class PP3CLogSendObj(val requestBody: String, private val callback: (String?, String?) -> Unit) {
    fun getCallback(): (String?, String?) -> Unit = callback
}
