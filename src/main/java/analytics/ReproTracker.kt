/*
 * Wraps the Repro SDK. setup initialises it with the SDK token from metadata and enables push, and
 * the other helpers send user ids, profiles, push tokens, screen events and search events to it.
 * Most Repro calls come after AppTrackerHelper.isReproDisabled, so the disable_repro flag is read
 * again on each call. Two shared flags enforce call order: setup sets guidEnabled, which gates
 * sendGuid, and setCustomerId sets userIdEnabled, which gates setUserProfiles. The event helpers
 * build a map with fixed keys, merge caller extras over it and pass it to sendEvent or
 * Repro.trackSearch. The push helpers inspect intent extras keyed "repro".
 */
package analytics

import analytics.AppTracker.AppTrackerHelper
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import io.repro.android.Repro
import io.repro.android.ReproReceiver
import io.repro.android.tracking.SearchProperties
import jp.co.quarotia.QuarotiaFlutterApplication
import prefs.AppPrefs
import java.util.Calendar

/**
 * Repro setup and event tracker
 */
class ReproTracker {

    companion object ReproHelper {

        val tag = "ReproTracker"
        /**
         * Metadata key that setup reads to get the token passed to Repro.setup.
         */
        val sdkTokenKey = "repro_sdk_token"
        private val apiTokenKey = "repro_api_token"
        /**
         * Map keys and event-type values placed in the data maps built by trackTap, trackCompleted
         * and trackShow.
         */
        val eventKey = "event"
        val classNameKey = "className"
        val buttonNameKey = "buttonName"
        val urlKey = "url"
        val showEvent = "show"
        val tapEvent = "tap"
        val completeEvent = "complete"
        val eventNameKey = "eventName"

        /**
         * Becomes true only after Repro.setUserID returns normally inside setCustomerId, and
         * nothing here resets it. setUserProfiles sends nothing while it is false.
         */
        var userIdEnabled = false
        /**
         * Set at the end of setup, even when Repro is disabled, as long as nothing threw. Until
         * then sendGuid sends nothing.
         */
        var guidEnabled = false


        /**
         * Every "repro" extra value seen by checkAndRecordKey. It is never cleared, so the
         * duplicate check covers all pushes handled since the process started.
         */
        val seenKeys = mutableListOf<String>()


        /**
         * Repro setup
         */
        @Synchronized
        fun setup(app: Application) {
            // Exceptions are caught and logged. If one is thrown before the last step, guidEnabled
            // stays false and later sendGuid calls send nothing.
            try {
                val sdkToken = QuarotiaFlutterApplication.readMetaData(app, sdkTokenKey)
                Log.d(tag, "repro sdk id:$sdkToken")


                if (AppTrackerHelper.isReproDisabled()) {
                    Log.d(tag, "@@@ repro is disabled!")
                } else {
                    Log.d(tag, "repro set not debug log")
                    Repro.setup(app, sdkToken)
                    Repro.enablePushNotification()
                }

                /* send Repro previously received push token */
                val reproToken = AppPrefs.getFcmToken(app)
                // A token stored earlier through AppPrefs.getFcmToken is resent on every setup.
                // sendPushToken repeats the disabled check, so nothing reaches Repro when the flag
                // is set.
                if (reproToken != null) {
                    sendPushToken(reproToken)
                }
                guidEnabled = true
            } catch (e: Exception) {
                Log.e(tag, "error occured...", e)
            }
        }

        /**
         * Send push token to Repro
         */
        fun sendPushToken(token: String) {
            try {

                Log.d(tag, "@@@ send token:[$token] 2 Repro")
                if (AppTrackerHelper.isReproDisabled()) {
                    Log.d(tag, "@@@ repro is disabled!")
                } else {
                    Repro.setPushRegistrationID(token)
                }

            } catch (e: Throwable) {
                Log.e(tag, "error occured", e)
            }
        }


        /**
         * Send Guid to repro
         */
        fun sendGuid(guid: String) {
            try {
                // Without a prior setup this method does nothing, not even a log line.
                if (guidEnabled) {
                    Log.d(tag, "@@@ send guid:[$guid] 2 Repro")
                    if (AppTrackerHelper.isReproDisabled()) {
                        Log.d(tag, "@@@ repro is disabled!")
                    } else {
                        Repro.setStringUserProfile("guid", guid)
                    }

                }

            } catch (e: Throwable) {
                Log.e(tag, "error occured", e)
            }
        }

        /**
         * Exceptions are swallowed without logging. userIdEnabled is set only if setUserID
         * returned normally.
         */
        fun setCustomerId(customerId: String) {
            try {
                if (AppTrackerHelper.isReproDisabled()) {
                    Log.d(tag, "@@@ repro is disabled!")
                } else {
                    Log.d(tag, "@@@ send userid 2 repro")
                    Repro.setUserID(customerId)
                    userIdEnabled = true
                }


            } catch (e: Throwable) {
            }
        }


        /**
         * Set user profile
         */
        fun setUserProfiles(profiles: Map<String, Any?>) {
            Log.d(tag, "@@@ repro user profile set")
            if (AppTrackerHelper.isReproDisabled()) {
                Log.d(tag, "@@@ repro is disabled")
            } else {
                // Profiles sent before any customer id are dropped, not queued, so callers must
                // call setCustomerId first.
                if (!userIdEnabled) {
                    Log.d(tag, "@@@ not send userid to repro.")
                    return
                }
                for (key in profiles.keys) {
                    Log.d(
                        tag,
                        "@@@ repro user profile [" + key + "]:[" + profiles[key] + "]"
                    )
                    // Booleans are sent as the strings "true" and "false" rather than as a boolean
                    // profile.
                    if (profiles[key] is Boolean) {
                        if (profiles[key] as Boolean) {
                            Repro.setStringUserProfile(key, "true")
                        } else {
                            Repro.setStringUserProfile(key, "false")
                        }
                    } else {
                        // These two keys carry dates. The value's toString must split on "-" into
                        // exactly three parts (year, month, day); otherwise the entry is skipped
                        // without a log. Example: a month part "03" becomes Calendar month 2,
                        // because Calendar months count from zero.
                        if (key == "最終受付完了日" || key == "最終予約完了日") {
                            val dataArr = profiles[key].toString().split("-")
                            if (dataArr.size == 3) {
                                val yyyy: Int = dataArr[0].toInt()
                                val MM: Int = dataArr[1].toInt() - 1
                                val dd: Int = dataArr[2].toInt()
                                // set(year, month, day) keeps the current time of day, so hour,
                                // minute, second and millisecond are cleared to get local midnight
                                // in the default time zone.
                                val dt = Calendar.getInstance()
                                dt.set(yyyy, MM, dd)
                                dt[Calendar.HOUR_OF_DAY] = 0
                                dt[Calendar.MINUTE] = 0
                                dt[Calendar.SECOND] = 0
                                dt.set(Calendar.MILLISECOND, 0)
                                Repro.setDateUserProfile(key, dt.time)
                            }
                        } else {
                            // Every other value is sent through toString, so a null value arrives
                            // as the string "null".
                            Repro.setStringUserProfile(key, profiles[key].toString())
                        }
                    }
                }
            }
        }

        /**
         * Returns the "repro" string extra, or null when the key is absent.
         */
        fun getReproPayload(extras: Bundle): String? {
            return extras.getString("repro", null)
        }

        /**
         * A null bundle counts as having no Repro key.
         */
        fun hasReproKey(mData: Bundle?): Boolean {
            var result = false
            if (mData != null) {
                result = mData.containsKey("repro")
            }
            return result
        }

        /**
         * intent.extras must be non-null, because every access to it uses !!.
         */
        fun forceReceivePush(context: Context, intent: Intent) {
            Log.d(tag, "debug push repro force receive start " + intent.toString())

            // When both rpr_body and rpr_url extras are present, ReproReceiver is skipped.
            // Otherwise it runs only while Utils.isAppInForeground reports the app is not in the
            // foreground.
            if (intent.extras!!.get("rpr_body") != null && intent.extras!!.get("rpr_url") != null) {
                Log.d(tag, "repro no use repro receiver")
            } else {

                Log.d(tag, "repro force receive start")
                if (!Utils.UtilsHelper.isAppInForeground(context)) {
                    ReproReceiver().onReceive(context, intent)
                }
                Log.d(tag, "repro force receive end")
            }

            // Runs on both paths: the push is marked as received, and an opened event is tracked
            // only when a "repro" payload exists.
            Repro.markPushNotificationReceived(context, intent.extras!!)
            val reproPayload: String? = getReproPayload(intent.extras!!)
            if (reproPayload != null) {
                Repro.trackNotificationOpened(reproPayload);
            }
        }

        /**
         * check repro is duplicate send or not.
         */
        fun checkAndRecordKey(extras: Bundle): Boolean {
            // A bundle without "repro" gets the default value, which is recorded like any other
            // key, so a later bundle without the key counts as a duplicate.
            val key = extras.getString("repro", "")
            Log.d(tag, "repro key:" + key)

            // Returns true the first time a key is seen, after recording it, and false after that.
            // Example: payloads A, B, A give true, true, false.
            if (seenKeys.contains(key)) {
                Log.d(tag, "repro key exists:" + key)

                return false

            } else {
                seenKeys.add(key!!)
            }
            return true
        }

        /**
         * Send tap event
         */
        fun trackTap(
            viewName: String, className: String?
            , tapBtn: String, params: Map<String, Any?>?
        ) {
            // Fixed keys go in first and extras after them, so an extra named "event", "className"
            // or "buttonName" replaces the fixed value.
            val data: MutableMap<String, Any?> = HashMap()
            data[classNameKey] = className
            data[eventKey] = tapEvent
            data[buttonNameKey] = tapBtn

            /* add extras */
            if (params != null && params.isNotEmpty()) {
                for (key in params.keys) {
                    data[key] = params[key]
                }
            }
            Log.d(tag, "track event on :" + viewName + ", tap:" + tapBtn)
            // viewName becomes the Repro event name, and the map becomes its properties.
            sendEvent(viewName, data)
        }

        /**
         * Send completed event
         */
        fun trackCompleted(
            viewName: String, className: String?
            , eventName: String, params: Map<String, Any?>?
        ) {
            // eventName is stored under "eventName", while the Repro event itself is still named
            // after viewName.
            val data: MutableMap<String, Any?> = HashMap()
            data[classNameKey] = className
            data[eventKey] = completeEvent
            data[eventNameKey] = eventName

            /* add extras */
            if (params != null && params.isNotEmpty()) {
                for (key in params.keys) {
                    data[key] = params[key]
                }
            }
            Log.d(tag, "track event on :" + viewName + ", completed event:" + eventName)
            sendEvent(viewName, data)
        }


        /**
         * Both branches return early when Repro is disabled. A null map is replaced with an empty
         * one, so Repro.track always receives a map.
         */
        private fun sendEvent(event: String, params: Map<String, Any?>?) {
            var p = params
            if (p == null) {
                if (AppTrackerHelper.isReproDisabled()) {
                    Log.d(tag, "@@@ repro is disabled!")
                    return
                } else {
                    p = HashMap<String, Any?>()
                }
            } else {
                if (AppTrackerHelper.isReproDisabled()) {
                    Log.d(tag, "@@@ repro is disabled!")
                    return
                }
            }
            Repro.track(event, p)
        }


        /**
         * Send web page search event
         */
        fun trackWebSearch(
            viewName: String,
            className: String?,
            pageUrl: String,
            keyword: String,
            params: Map<String, Any?>?
        ) {
            // Unlike the other helpers, no "event" key is set here. viewName becomes contentId,
            // keyword becomes searchString, and url, className and the extras travel as
            // SearchProperties extras.
            val data: MutableMap<String, Any?> = HashMap()
            data[urlKey] = pageUrl
            data[classNameKey] = className
            /* add extras */
            if (params != null && params.isNotEmpty()) {
                for (key in params.keys) {
                    data[key] = params[key]
                }
            }
            val props = SearchProperties()
            props.contentId = viewName
            props.searchString = keyword
            props.extras = data
            Log.d(
                tag, "track webview search event:[" + viewName + "],url:" + pageUrl + ",keyword:" + keyword
            )

            // The properties are built even when Repro is disabled; the flag only guards the final
            // send.
            if (AppTrackerHelper.isReproDisabled()) {
                Log.d(tag, "@@@ repro is disabled!")
            } else {
                Repro.trackSearch(props)
            }
        }


        /**
         * Send view show event
         */
        fun trackShow(viewName: String, className: String?, params: Map<String, Any?>?) {
            // Records "show" under "event". A caller extra with the same key name replaces it.
            val data = HashMap<String, Any?>()
            data[classNameKey] = className
            data[eventKey] = showEvent

            /* add extras */if (params != null && params.isNotEmpty()) {
                for (key in params.keys) {
                    data[key] = params[key]
                }
            }
            Log.d(tag, "track event on show:" + viewName)
            sendEvent(viewName, data)
        }
    }

}
