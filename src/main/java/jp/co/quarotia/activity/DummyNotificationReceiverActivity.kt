/*
 * A trampoline activity opened from a notification. It copies the notification's extras into an
 * intent for MainActivity, also hands them to an already running MainActivity through the
 * application, then starts MainActivity and finishes.
 */
package jp.co.quarotia.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import jp.co.quarotia.QuarotiaFlutterApplication

class DummyNotificationReceiverActivity : Activity()
{
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        val i = Intent(this, MainActivity::class.java)
        // Without extras, MainActivity is started with a bare intent.
        if (intent.extras != null) {
            val bundle = intent.extras
            i.putExtras(bundle!!)
        }

        // Hand the notification extras to the running Flutter activity, if any
        val app = application
        // If the application is some other type, only the launch intent carries the extras.
        if (app is QuarotiaFlutterApplication) {
            if (app.mainActivity == null) {
                Log.d(TAG, "@@@ flutter Activity is none!!!!")
            } else {
                Log.d(TAG, "@@@ +++ flutter Activity  Exists!!!!")
                intent.extras?.let { app.mainActivity!!.saveExtras(it) }
            }

        }
        startActivity(i)

        finish()
    }


    companion object {
        private val TAG = "DummyNotificationReceiverActivity"

    }
}
