/*
 * One global slot; setting it replaces any earlier callback.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure

/**
 * The app's callback of the disclosure screen on show, called when the screen closes.
 */
object DisclosureCallbackHolder {
    var callback: (() -> Unit)? = null
}
