/*
 * Wraps one FirebaseAnalytics instance as a process-wide singleton. initialize must run before
 * getInstance, which throws otherwise, and a second initialize replaces the instance. logEvent
 * puts the value under the standard VALUE parameter.
 */
package prefs

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** The app's Firebase Analytics: an event name with one value. */
class FirebaseHelper private constructor(private val analytics: FirebaseAnalytics) {
    companion object {
        private var instance: FirebaseHelper? = null

        fun initialize(app: Application) {
            instance = FirebaseHelper(FirebaseAnalytics.getInstance(app))
        }

        fun getInstance(): FirebaseHelper = instance!!
    }

    fun logEvent(name: String, value: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.VALUE, value)
        analytics.logEvent(name, params)
    }
}
