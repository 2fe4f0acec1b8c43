/*
 * Wraps the AppsFlyer SDK behind static calls. startSdk reads the SDK key from the app's manifest
 * meta-data and initialises the SDK with a listener that only logs attribution results.
 * trackUserId attaches a customer id, and trackEvent logs in-app events. Every entry point first
 * asks AppTracker.isAppsFlyerDisabled() and returns early when it reports true. Each one also
 * wraps its SDK calls in its own try/catch.
 */
package analytics

import android.app.Application
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import jp.co.quarotia.QuarotiaFlutterApplication

class AppsFlyerTracker {

    companion object {
        /**
         * ロギング時に利用するタグを取得します
         */
        private val tag = "AppsFlyerTracker"

        /**
         * sdk idを取得するためのキーを取得します
         */
        val sdkKeyName = "appsflyer_sdk_key"

        fun trackUserId(customerId: String) {
            // Any Throwable is swallowed without logging, so a failure here leaves no trace.
            try {
                if (AppTracker.isAppsFlyerDisabled()) {
                    Log.d(tag, "@@@ AppsFlyer is disabled!")
                    return
                }
                Log.d(tag, "@@@ send userid 2 AppsFlyer")
                AppsFlyerLib.getInstance().setCustomerUserId(customerId)
            } catch (ignored: Throwable) {
            }
        }

        /**
         * appsflyerをスタートします
         */
        fun startSdk(app: Application) {
            // Only Exception is caught here, so an Error thrown during init or start still reaches
            // the caller, unlike the other two methods, which catch Throwable.
            try {
                if (AppTracker.isAppsFlyerDisabled()) {
                    Log.w(tag, "<<< disabled AppsFlyer...")
                    return
                }
                Log.d(tag, "<<< start AppsFlyer.")
                val sdkId =
                    QuarotiaFlutterApplication.readMetaData(app, sdkKeyName)
                Log.d(tag, "appsflyer sdk id:$sdkId")

                // init
                val conversionListener: AppsFlyerConversionListener = ConversionListener()
                // init must come before start, and both get the same Application; the listener
                // passed here receives the conversion and app-open callbacks.
                AppsFlyerLib.getInstance().init(sdkId, conversionListener, app)
                AppsFlyerLib.getInstance().start(app)
            } catch (e: java.lang.Exception) {
                Log.e(tag, "error occured...", e)
            }
        }

        /**
         * 計測イベントを送信します
         */
        fun trackEvent(eventName: String, eventValueName: String?, eventValue: Map<String, Any>?) {
            try {
                if (AppTracker.isAppsFlyerDisabled()) {
                    Log.w(tag, "disabled AppsFlyer...")
                    return
                }
                val app =
                    QuarotiaFlutterApplication.instance
                Log.w(tag, "@@@ appsflyer tracking $eventName,$eventValueName,$eventValue")
                // When the application instance is null the event is logged but not sent;
                // eventValueName appears only in the log line, while the SDK gets eventName and
                // eventValue.
                if (app != null) {
                    AppsFlyerLib.getInstance().logEvent(app, eventName, eventValue)
                }
            } catch (ex: Throwable) {
                Log.e(tag, "error occured,", ex)
            }
        }

        /**
         * Receives the SDK's attribution callbacks and only writes them to the log; a null map
         * produces no output.
         */
        private class ConversionListener : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(map: Map<String, Any>?) {
                if (map != null) {
                    for ((key, value) in map) {
                        Log.i(tag, "conversion_attribute:  $key = $value")
                    }
                }
            }

            override fun onConversionDataFail(s: String?) {
                Log.e(tag, "error onAttributionFailure :  $s")
            }

            override fun onAppOpenAttribution(map: Map<String, String>?) {
                if (map != null) {
                    for ((key, value) in map) {
                        Log.d(tag, "onAppOpen_attribute: $key = $value")
                    }
                }
            }

            override fun onAttributionFailure(s: String?) {
                Log.e(tag, "error onAttributionFailure :  $s")
            }
        }
    }
}
