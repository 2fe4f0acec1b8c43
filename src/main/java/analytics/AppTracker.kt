/*
 * Reads on/off flags from the application's metadata and passes tracker calls to the SDKs they
 * control. initializeTrackers starts FirebaseHelper, AppsFlyer and Repro in that order.
 * sendCustomerId sends one customer id to AppPrefs, Repro, AppsFlyer and AIBeaconManager, then
 * forwards optional profile data to Repro. Every flag reader takes
 * QuarotiaFlutterApplication.instance, looks up one metadata key and treats only the value "1" as
 * set. When the instance is null or the lookup throws, the reader returns false, so the disable_*
 * flags leave an SDK on while enable_gp leaves gp off.
 */
package analytics

import android.util.Log
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.quarotia.QuarotiaFlutterApplication
import prefs.AppPrefs
import prefs.FirebaseHelper

/**
 * gp/crm/repro/appsflyer/bradavio tracker helper
 */
class AppTracker {

    /**
     * Named companion, so other files can import the helpers as AppTrackerHelper, as ReproTracker
     * does, and call them without an instance of AppTracker.
     */
    companion object AppTrackerHelper {
        /**
         * Log tag shared by every log line written from these helpers.
         */
        val tag = "AcmeAppTracker"


        /**
         * Initialize all trackers
         */
        fun initializeTrackers(app: QuarotiaFlutterApplication){

            // Each tracker start sits in its own try block that catches Throwable, so a failure in
            // one start is logged and never stops the next one.
            try {
                Log.d(tag,"@####@ AcmeTracker initialze start")
                FirebaseHelper.initialize(app)
                Log.d(tag,"@####@ AcmeTracker initialze end")

            } catch (e: Throwable) {
                Log.e(tag,"@####@ error occured,AcmeTracker initialze")
            }
                // AppsFlyer starts second and is reached even when the FirebaseHelper start above
                // has thrown.
                try {
                    Log.d(tag,"@####@ AppsFlyer initialze start")
                    AppsFlyerTracker.startSdk(app)
                    Log.d(tag,"@####@ AppsFlyer initialze end")

                } catch (e: Throwable) {
                    Log.e(tag,"@####@ error occured,AppsFlyer initialze")
                }


            // Repro starts last; ReproTracker.setup checks the disable_repro flag itself and also
            // resends any stored push token.
            try {
                Log.d(tag,"@####@ Repro initialze start")
                ReproTracker.ReproHelper.setup(app)
                Log.d(tag,"@####@ Repro initialze end")
            } catch (e: Throwable) {
                Log.e(tag,"@####@ error occured,Repro initialze")
            }

        }


        /**
         * Send customer id to repro/gp/appsflyer/AIBeaconTracker
         */
        fun sendCustomerId(crmId:String,data:Map<String,Any?>?) {
            Log.d(tag, "send crmId(CustomerId) to trackers")
            // gp is opt-in: the id is stored in AppPrefs only when enable_gp reads "1". It is
            // skipped when there is no application instance or the read fails.
            if (isGpEnabled()) {
                Log.d(tag, "@@@ send customerid 2 gp:$crmId")
                AppPrefs.setCustomerId(crmId)
            } else {
                Log.d(tag, "@@@ gp is disabled, not sent")
            }


            // Repro, AppsFlyer and AIBeaconManager are opt-out: each one gets the id unless its
            // own disable_* flag reads "1".
            if (!isReproDisabled()) {
                ReproTracker.ReproHelper.setCustomerId(crmId)
            }
            if (!isAppsFlyerDisabled()) {
                AppsFlyerTracker.trackUserId(crmId)
            }
            if (!isAIBeaconDisabled()) {
                AIBeaconManager.sharedInstance()
                    .setCustomParameter("customer_id", crmId)
            }
            // Profiles are sent after ReproTracker.setCustomerId because
            // ReproTracker.setUserProfiles drops everything until a user id has been set. In the
            // other order, the first profile update would be lost.
            if (data != null) {
                setUserProfiles(data)
            }
        }

        /**
         * Whether AIBeacon is disabled or not
         */
        fun isAIBeaconDisabled():Boolean{
            // Example: disable_aibeacon set to "1" returns true. "0", "true" or any other result
            // returns false, as does a missing application instance.
            try {
                var disabled=false
                val app=QuarotiaFlutterApplication.instance
                if (app!=null){
                    val v=QuarotiaFlutterApplication.readMetaData(app,"disable_aibeacon")
                    disabled=v.equals("1")
                    Log.d(tag,"@@@ isDisabledAIBeacon:[$disabled]")
                }
                return disabled
            } catch (e: Throwable) {
                Log.e(tag, "error occured.", e)
                return false
            }
        }

        /**
         * Whether AppsFlyer is disabled or not
         */
        fun isAppsFlyerDisabled():Boolean{
            // Same test for disable_appsflyer, returning from inside the branch. Any Throwable is
            // logged and reported as not disabled.
            try {
                var disabled=false
                val app=QuarotiaFlutterApplication.instance
                if (app!=null){
                    val v=QuarotiaFlutterApplication.readMetaData(app,"disable_appsflyer")
                    disabled=v.equals("1")
                    Log.d(tag,"@@@ isDisabledAppsFlyer:[$disabled]")
                    return disabled
                }
                return false
            } catch (e: Throwable) {
                Log.e(tag, "error occured.", e)
                return false
            }
        }

        /**
         * Whether EvveTro is disabled or not
         */
        fun isEvveTroDisabled():Boolean{
            try {
                var disabled=false
                val app=QuarotiaFlutterApplication.instance
                if (app!=null){
                    // Reads the disable_ppsdk key; the result is true only when the value equals
                    // "1".
                    val v=QuarotiaFlutterApplication.readMetaData(app,"disable_ppsdk")
                    if (v.equals("1")){
                        disabled=true
                    }
                    Log.d(tag,"@@@ isDisabledEvveTro:[$disabled]")
                    return disabled
                }
                return false
            } catch (e: Throwable) {
                Log.e(tag, "error occured.", e)
                return false
            }
        }

        /**
         * Whether Repro is disabled or not
         */
        fun isReproDisabled():Boolean{
            try {
                var disabled=false
                val app=QuarotiaFlutterApplication.instance
                if (app!=null){
                    val v=QuarotiaFlutterApplication.readMetaData(app,"disable_repro")
                    if (v.equals("1")){
                        disabled=true
                    }
                    Log.d(tag,"@@@ isDisabledRepro:[$disabled]")
                    return disabled
                }
                return false
            } catch (e: Throwable) {
                Log.e(tag, "error occured.", e)
                return false
            }
        }

        /**
         * Reads disable_supcolo with the same rules: true only for "1", and false on a null
         * instance or an error.
         */
        fun isSupcoloDisabled():Boolean{
            try {
                var disabled=false
                val app=QuarotiaFlutterApplication.instance
                if (app!=null){
                    val v=QuarotiaFlutterApplication.readMetaData(app,"disable_supcolo")
                    disabled=v.equals("1")

                    Log.d(tag,"@@@ isDisabledSupcolo:[$disabled]")
                }
                return disabled
            } catch (e: Throwable) {
                Log.e(tag, "error occured.", e)
                return false
            }
        }

        /**
         * whether dummy repro push mode is enabled or not
         */
        fun isDummyReproPushMode():Boolean{
            try {
                var mode=false
                val app=QuarotiaFlutterApplication.instance
                if (app!=null){
                    // Off by default: only a dummy_repro_push_mode value of "1" turns this mode
                    // on.
                    val v=QuarotiaFlutterApplication.readMetaData(app,"dummy_repro_push_mode")
                    mode=v.equals("1")
                    Log.d(tag,"@@@ isDummyReproPushMode:[$mode]")
                }
                return mode
            } catch (e: Throwable) {
                Log.e(tag, "error occured.", e)
                return false
            }
        }

        /**
         * whether gp is enabled or not
         */
        fun isGpEnabled():Boolean{
            // Reversed default compared with the disable_* readers, so a failure here turns gp off
            // rather than leaving it on.
            try {
                var enabled=false
                val app=QuarotiaFlutterApplication.instance
                if (app!=null){
                    val v=QuarotiaFlutterApplication.readMetaData(app,"enable_gp")
                    enabled=v.equals("1")
                    Log.d(tag,"@@@ isEnabledGP:[$enabled]")
                }
                return enabled
            } catch (e: Throwable) {
                Log.e(tag, "error occured.", e)
                return false
            }
        }

        /**
         *Set up user profiles
         */
        fun setUserProfiles(profiles: Map<String, Any?>) {

            // Checks the Repro flag here, and ReproTracker.setUserProfiles checks it again. That
            // method also needs a customer id set earlier.
            if (isReproDisabled()) {
                Log.d(tag, "@@@ repro is disabled")
            } else {
                ReproTracker.ReproHelper.setUserProfiles(profiles)
            }
        }

    }
}
