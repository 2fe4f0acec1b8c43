/*
 * Writes user data through the storage methods and reads it back through startApplication or
 * AppPrefs, checking both the write and the key it lands under. A malformed call answers without
 * any result key rather than with result false, so the tests check has("result").
 */
package app.bridge

import jp.co.quarotia.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prefs.AppPrefs

/** The channel methods that keep the user's data in the app's preferences. */
@RunWith(RobolectricTestRunner::class)
class BridgeStorageTest : AppTest() {
    @Test
    fun saveUserAndPassStoresTheUserThatStartApplicationReturns() {
        assertTrue(callJson("saveUserAndPass", """{"userId":"u1","password":"p1","mailConfirmed":true}""").getBoolean("result"))
        val start = callJson("startApplication")
        assertEquals("u1", start.getString("userId"))
        assertEquals("p1", start.getString("password"))
        assertTrue(start.getBoolean("mailConfirmed"))
        // With only a userId, the answer is left unmarked.
        assertFalse(callJson("saveUserAndPass", """{"userId":"u2"}""").has("result"))
    }

    @Test
    fun clearUserInfoForgetsTheUser() {
        callJson("saveUserAndPass", """{"userId":"u1","password":"p1"}""")
        assertTrue(callJson("clearUserInfo").getBoolean("result"))
        assertNull(AppPrefs.loadUserId(app))
        assertNull(AppPrefs.loadPassword(app))
    }

    @Test
    fun clearCachedReservationsClearsTheNamedCache() {
        // resevationReultForLater 1 saves reserveInfoStr and storeInfoStr as a single
        // reservationLater entry; the raw preferences file is opened by name to see it.
        callJson("storePreferences", """{"settingParams":{"resevationReultForLater":1,"adults":2,"storeInfoStr":"{\"id\":1}","reserveInfoStr":"{\"no\":7}"}}""")
        val prefs = app.getSharedPreferences("quarotia_preferences", 0)
        assertTrue(prefs.contains("reservationLater"))
        assertTrue(callJson("clearCachedReservations", """{"cachedType":"RESERVATION"}""").getBoolean("result"))
        assertFalse(prefs.contains("reservationLater"))
        // An unknown cachedType leaves the answer unmarked.
        assertFalse(callJson("clearCachedReservations", """{"cachedType":"OTHER"}""").has("result"))
    }

    @Test
    fun storePreferencesKeepsEachSettingForStartApplication() {
        // Each setting goes in a separate storePreferences call, and startApplication afterwards
        // still sees all of them.
        for (setting in listOf("""{"lang":"en"}""", """{"resevationReultForGoingNow":1,"adults":3,"children":1}""",
                """{"lastUpdatePopupVersion":1,"version":"12"}""", """{"reInsAnnDlg":1}""", """{"showRequestReview":1}""")) {
            assertTrue(callJson("storePreferences", """{"settingParams":$setting}""").getBoolean("result"))
        }
        val start = callJson("startApplication")
        assertEquals("en", start.getString("lang"))
        assertEquals(3, start.getInt("adults"))
        assertEquals(1, start.getInt("children"))
        // version arrives as the string "12" and comes back as the int 12.
        assertEquals(12, start.getInt("lastUpdatePopupVersion"))
        // reInsAnnDlg 1 turns the announcement off, so isReInsAnnDlg moves from its default true
        // to false.
        assertFalse(start.getBoolean("isReInsAnnDlg"))
        assertTrue(start.getBoolean("isReviewAsked"))
    }

    @Test
    fun isAppFirstOpenReadsTheFlagStorePreferencesSets() {
        assertFalse(callJson("isAppFirstOpen").getBoolean("isFirstOpen"))
        callJson("storePreferences", """{"settingParams":{"firstOpen":true}}""")
        assertTrue(callJson("isAppFirstOpen").getBoolean("isFirstOpen"))
    }

    @Test
    fun countupReservedCountsAndAsksForAReviewAtTheThreshold() {
        // Counts start at 0. The first call gives 1, below the threshold of 2; the second gives 2,
        // which reaches it.
        val first = callJson("countupReserved", """{"shouldRequestReviewCount":2}""")
        assertEquals(1, first.getInt("reservedCnt"))
        assertFalse(first.getBoolean("shouldAskReview"))
        val second = callJson("countupReserved", """{"shouldRequestReviewCount":2}""")
        assertEquals(2, second.getInt("reservedCnt"))
        assertTrue(second.getBoolean("shouldAskReview"))
        callJson("storePreferences", """{"settingParams":{"showRequestReview":1}}""")
        // Once showRequestReview is stored, the third call, at count 3, no longer asks even though
        // it is past the threshold.
        assertFalse(callJson("countupReserved", """{"shouldRequestReviewCount":2}""").getBoolean("shouldAskReview"))
    }

    @Test
    fun manageNewsIdsKeepsReadIdsOfListedNews() {
        // setNewsIdList gives the ids the Campaign list knows; only b is then marked read, so its
        // read list is ["b"].
        callJson("manageNewsIds", """{"target":"Campaign","setNewsIdList":"[\"a\",\"b\"]"}""")
        assertTrue(callJson("manageNewsIds", """{"target":"Campaign","addReadId":"b"}""").getBoolean("result"))
        callJson("manageNewsIds", """{"target":"Announcement","addReadId":"x"}""")
        val start = callJson("startApplication")
        assertEquals("[\"b\"]", start.getString("readIdList.Campaign"))
        // Announcement never had an id list set, yet its read id x is kept.
        assertEquals("[\"x\"]", start.getString("readIdList.Announcement"))
    }

    @Test
    fun applyEnvParamsAndGetDefaultRegionAnswer() {
        assertTrue(callJson("applyEnvParams2Native", "{}").getBoolean("result"))
        // Without params, applyEnvParams2Native answers unmarked; an empty object is enough for
        // result true.
        assertFalse(callJson("applyEnvParams2Native").has("result"))
        val region = callJson("getDefaultRegion")
        assertEquals("sg", region.getString("defaultRegion"))
        assertTrue(region.getBoolean("result"))
    }
}
