/*
 * Turns the data URI of an activity's launch intent into a JSON payload and hands it to the main
 * activity. handleIntent reads the URI, maps its host to a DeepLinkTarget through fromUri, gathers
 * the named query parameters, and serializes a handle id, the full URI, the command key and any
 * parameters with Utils.mapToJson. If the application instance has no main activity yet, it sets
 * pushEnabled and starts MainActivity with the JSON under the RECEIVED_ACTION extra. Otherwise it
 * passes the JSON straight to onDeepLinkReceived.
 */
package deeplink

import analytics.Utils
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.integration.FlutterBridge
import java.util.Date
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity
import sg.co.akindo_quarotia.sushiroapp.R

class DeepLinkReceiver {
    companion object {
        val TAG: String = "DeepLinkReceiver"
        /**
         * Resolved from the string resource on every access, so reading it throws if the
         * application instance is still null.
         */
        val URL_SCHEME: String
            get() {
                return QuarotiaFlutterApplication.instance!!.getString(R.string.url_scheme)
            }
        /**
         * Used as the extra key that carries the JSON payload when MainActivity has to be started.
         */
        val RECEIVED_ACTION = "received_deeplink"
        val HANDLE_ID_KEY = "handleId"
        val URI_KEY = "uri"
        val COMMAND_KEY = "command"
        val PARAMETERS_KEY = "parameters"

        /**
         * Returns without doing anything when the intent or its data URI is null, and also when
         * the application instance is null.
         */
        fun handleIntent(activity: Activity) {
            val intent = activity.intent
            if (intent == null) {
                Log.d(TAG, "@@@ intent is null")
                return
            }

            val uri = intent.data
            if (uri == null) {
                Log.d(TAG, "@@@ intent#data is null")
                return
            }

            Log.d(TAG, "<<< start handling:[${uri}]")

            // Milliseconds since the epoch as a decimal string, so a time of 1500 ms gives "1500".
            // Two links handled in the same millisecond get the same id.
            val handleId = Date().time.toString()
            val uriStr = uri.toString()
            val command = DeepLinkTarget.fromUri(uri)
            val queryParams = uri.queryParameterNames
            val paramsMap: MutableMap<String, String> = mutableMapOf()
            queryParams.forEach {
                // Empty parameter names are skipped. For a repeated name, getQueryParameter gives
                // only the first value, so "?a=1&a=2" stores a -> "1".
                if (it.isNotEmpty()) {
                    // getQueryParameter returns the value already decoded
                    val value = uri.getQueryParameter(it)!!
                    paramsMap.put(it, value)
                }
            }

            val params: MutableMap<String, Any> = mutableMapOf()
            params[HANDLE_ID_KEY] = handleId
            params[URI_KEY] = uriStr
            params[COMMAND_KEY] = command.key
            // The parameters entry is left out when there are no named parameters, so the
            // receiving side must treat it as optional.
            if (paramsMap.isNotEmpty()) {
                params[PARAMETERS_KEY] = paramsMap
            }

            // The !! throws if mapToJson returns null, and then nothing is delivered.
            val paramsStr = Utils.mapToJson(params)!!
            Log.d(TAG, "@@@ deeplink debug params:[${paramsStr}]")

            val app = QuarotiaFlutterApplication.instance
            if (app != null) {
                Log.d(TAG, "@@@ deeplink debug [" + app.pushEnabled + "]")
                Log.d(TAG, "@@@ deeplink debug isNativeFlutterBridge [" + app.appStarted + "]")
                Log.d(TAG, "@@@ deeplink debug NativeFlutterBridge [" + FlutterBridge + "]")

                Log.d(TAG, "@@@ deeplink debug mFlutterActivity [" + app.mainActivity + "]")
                // A null mainActivity means the activity that receives deep links is not running,
                // so the payload has to travel in the start intent.
                if (app.mainActivity == null) {
                    Log.d(TAG, "@@@ not exists app request to start app")
                    Log.d(TAG, "@@@ deeplink debug kotlin 1")
                    app.pushEnabled = true
                    try {
                        // request to start the main activity (flutter activity)
                        val extras = Bundle()
                        extras.putString(RECEIVED_ACTION, paramsStr)
                        Log.d(TAG, "@@@ deeplink debug kotlin 2")
                        val mainIntent =
                            Intent(activity, MainActivity::class.java)
                        Log.d(TAG, "@@@ deeplink debug kotlin 3")
                        mainIntent.putExtras(extras)
                        Log.d(TAG, "@@@ deeplink debug kotlin 4")
                        activity.startActivity(mainIntent)

                    } catch (e: Throwable) {
                        Log.e(TAG, "error occured", e)
                    }

                } else {
                    Log.d(TAG, "@@@ deeplink debug already started...")
                    // Delivers the JSON directly to the running activity, without starting a new
                    // one.
                    app.mainActivity!!.onDeepLinkReceived(paramsStr)
                }
            }
        }
    }
}
