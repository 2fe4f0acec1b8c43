/*
 * Keeps every stored value in one private preferences file, each behind a typed getter and setter.
 * All single writes go through put, which removes the key for null and keeps Booleans and Ints as
 * their own types. Anything else, JSONObjects included, is stored as its string form, and each
 * write is applied asynchronously. Methods without a Context use the application's singleton
 * instead, so they need it to exist. clearUserInfo and clearReservations remove several keys in
 * one edit.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import jp.co.quarotia.QuarotiaFlutterApplication
import org.json.JSONObject

/**
 * The app's stored settings and user state, in the app's shared preferences. Getters of a value
 * never stored return null (or the stated default).
 */
object AppPrefs {
    private const val prefsName = "quarotia_preferences"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    /**
     * Throws a NullPointerException while the application's instance is unset, so the context-free
     * setters must not run before that.
     */
    private fun app(): Context = QuarotiaFlutterApplication.instance!!
    private fun getString(ctx: Context, key: String) = prefs(ctx).getString(key, null)
    private fun put(ctx: Context, key: String, value: Any?) {
        val editor = prefs(ctx).edit()
        // The null branch has to come first. A Long or Double falls through to else and is stored
        // as text, so reading it back with getInt or getBoolean would throw a ClassCastException.
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply changes the in-memory map at once and writes to disk in the background, so a
        // following read in this process already sees the value.
        editor.apply()
    }

    /**
     * Commits an edit with no changes through the synchronous commit and returns its success flag.
     */
    fun commit(ctx: Context) = prefs(ctx).edit().commit()

    fun getGuid(ctx: Context) = getString(ctx, "guid")
    fun saveGuid(ctx: Context, guid: String) = put(ctx, "guid", guid)
    /**
     * Writes through the application context, for callers that have no context at hand.
     */
    fun saveGrowthGuid(guid: String) = put(app(), "growthGuid", guid)

    fun getFcmToken(ctx: Context) = getString(ctx, "fcmToken")
    fun saveFcmToken(ctx: Context, token: String) = put(ctx, "fcmToken", token)

    fun loadCustomerId(ctx: Context) = getString(ctx, "customerId")
    fun setCustomerId(ctx: Context, id: String) = put(ctx, "customerId", id)
    fun setCustomerId(id: String) = setCustomerId(app(), id)

    fun loadUserId(ctx: Context) = getString(ctx, "userId")
    fun saveUserId(ctx: Context, id: String) = put(ctx, "userId", id)
    fun loadPassword(ctx: Context) = getString(ctx, "password")
    fun savePassword(ctx: Context, password: String) = put(ctx, "password", password)
    fun loadMailConfirmed(ctx: Context) = prefs(ctx).getBoolean("mailConfirmed", false)
    fun saveMailConfirmed(ctx: Context, confirmed: Boolean) = put(ctx, "mailConfirmed", confirmed)
    fun loadLoginWhenOnce(ctx: Context) = prefs(ctx).getBoolean("loginWhenOnce", false)

    /** Forgets the signed-in user: user id, password, mail confirmation and customer id. */
    fun clearUserInfo(ctx: Context) {
        // One editor, so all four keys go in a single apply; the guid, FCM token and settings
        // stay.
        prefs(ctx).edit().remove("userId").remove("password").remove("mailConfirmed").remove("customerId").apply()
    }

    fun isFirstOpen(ctx: Context) = prefs(ctx).getBoolean("firstOpen", false)
    fun setFirstOpen(ctx: Context, firstOpen: Boolean) = put(ctx, "firstOpen", firstOpen)

    /**
     * Keeps one value per region. For region "sg" the key is lastUpdatePopupVersion_sg, and 0
     * means nothing has been saved for that region yet.
     */
    fun loadLastUpdatePopupVersion(ctx: Context, region: String) = prefs(ctx).getInt("lastUpdatePopupVersion_$region", 0)
    fun saveLastUpdatePopupVersion(ctx: Context, version: Int, region: String) =
        put(ctx, "lastUpdatePopupVersion_$region", version)

    fun loadNumberAdultsSaved(ctx: Context) = prefs(ctx).getInt("adults", 0)
    fun saveAdults(ctx: Context, adults: Int) = put(ctx, "adults", adults)
    fun loadNumberChildrenSaved(ctx: Context) = prefs(ctx).getInt("children", 0)
    fun saveChildren(ctx: Context, children: Int) = put(ctx, "children", children)

    /**
     * Both reservation slots hold this shape, {"reserve": ..., "store": ...}, and put stores it as
     * JSON text, so a reader has to parse it back.
     */
    private fun reservation(reserve: JSONObject, store: JSONObject) = JSONObject().put("reserve", reserve).put("store", store)
    fun saveReservationGoingNow(ctx: Context, reserve: JSONObject, store: JSONObject) =
        put(ctx, "reservationGoingNow", reservation(reserve, store))
    fun saveReservationLater(ctx: Context, reserve: JSONObject, store: JSONObject) =
        put(ctx, "reservationLater", reservation(reserve, store))
    fun clearReservations(ctx: Context) = prefs(ctx).edit().remove("reservationGoingNow").remove("reservationLater").apply()
    /**
     * Passing null makes put remove the key rather than store any text.
     */
    fun clearLocalTickets(ctx: Context) = put(ctx, "localTickets", null)
    fun clearNetTickets(ctx: Context) = put(ctx, "netTickets", null)

    fun getReviewAsked(ctx: Context) = getString(ctx, "showRequestReview")
    fun saveShowRequestReview(ctx: Context, asked: String) = put(ctx, "showRequestReview", asked)
    fun getReservedCount(ctx: Context) = prefs(ctx).getInt("reservedCnt", 0)
    fun setReservedCount(ctx: Context, count: Int) = put(ctx, "reservedCnt", count)

    fun loadLang(ctx: Context) = getString(ctx, "lang")
    fun saveLanguage(ctx: Context, lang: String) = put(ctx, "lang", lang)
    /**
     * Defaults to true, so the announcement keeps showing until setNextAnnouncementOff stores
     * false.
     */
    fun isAnnounceReIns(ctx: Context) = prefs(ctx).getBoolean("reInsAnnDlg", true)
    fun setNextAnnouncementOff(ctx: Context) = put(ctx, "reInsAnnDlg", false)
    fun getLastSetDate(ctx: Context) = getString(ctx, "setDate")
    fun saveSetDate(ctx: Context, date: String) = put(ctx, "setDate", date)

    /** The user's country code ("sg", "my", ...): the locale the app's settings are chosen by. */
    fun loadLocale(ctx: Context) = getString(ctx, "locale")
    fun saveLocale(ctx: Context, locale: String) = put(ctx, "locale", locale)

    fun saveNewsFetchAllowed(ctx: Context, allowed: Boolean) = put(ctx, "newsFetchAllowed", allowed)

    /** The beacon push setting; null until set. */
    fun isPushEnabled(ctx: Context): Boolean? =
        if (prefs(ctx).contains("aibeaconPush")) prefs(ctx).getBoolean("aibeaconPush", false) else null
    /**
     * Once this has run, isPushEnabled returns the stored flag instead of null; the contains check
     * is what tells an unset flag from false.
     */
    fun setAiBeaconPushFlag(ctx: Context, enabled: Boolean) = put(ctx, "aibeaconPush", enabled)
    fun setLastNoticeDate(ctx: Context, date: String) = put(ctx, "lastNoticeDate", date)
}
