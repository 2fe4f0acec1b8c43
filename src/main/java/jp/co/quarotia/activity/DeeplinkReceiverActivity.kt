/*
 * An activity with no screen of its own that passes its launching intent to DeepLinkReceiver and
 * then finishes at once. Both onCreate overloads route to the same handler, so the link is handled
 * whichever one the system calls.
 */
package jp.co.quarotia.activity

import android.app.Activity
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import deeplink.DeepLinkReceiver

class DeeplinkReceiverActivity : Activity()  {
    private fun handleDeeplink() {
        intent?.let {
            Log.d(TAG, "@@@ intent exists:[${it.data}]")
        } ?: run {
            Log.d(TAG, "@@@ intent is null")
        }
        // The receiver is called even when the intent is null. The activity finishes only after
        // handling returns.
        DeepLinkReceiver.handleIntent(this@DeeplinkReceiverActivity)

       finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleDeeplink()
    }

    /**
     * The system calls this overload only for activities declared to persist across reboots.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        handleDeeplink()
    }

    companion object {
        private val TAG = "DeeplinkReceiverActivity"
    }
}
