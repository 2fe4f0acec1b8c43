/*
 * Checks AIDatabaseManager's contact reads against the fresh database that newProcess builds. It
 * covers paging by offset and limit, inserts from two threads at once, and whether a failing read
 * leaves a transaction open.
 */
package jp.co.bradavio.AIBeaconSDK

import android.database.sqlite.SQLiteException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AIDatabaseManagerTest {
    @Test
    fun `limit 0 reads every kept contact and a limit reads that many from the offset`() {
        newProcess()
        for (unit in listOf("a", "b", "c")) AIDatabaseManager.insertContactInfo(AIContactInfo().apply { unitId = unit })

        assertEquals(listOf("a", "b", "c"), AIDatabaseManager.getContactInfo().map { it.unitId() })
        // The first argument is the offset and the second the limit. Offset 1 with limit 1 gives
        // only b, and limit 0 gives everything from b on.
        assertEquals(listOf("b"), AIDatabaseManager.getContactInfo(1, 1).map { it.unitId() })
        assertEquals(listOf("b", "c"), AIDatabaseManager.getContactInfo(1, 0).map { it.unitId() })
    }

    @Test
    fun `contacts inserted from two threads at once all get their own id`() {
        newProcess()
        // Two threads each insert 100 contacts, with unit ids from 0-0 to 1-99. A count of 200
        // shows that no insert was lost.
        val threads = List(2) { t -> Thread { repeat(100) { AIDatabaseManager.insertContactInfo(AIContactInfo().apply { unitId = "$t-$it" }) } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }

        assertEquals(200, AIDatabaseManager.getContactInfo().size)
    }

    @Test
    fun `a read that fails ends its transaction`() {
        newProcess()
        val db = AIDatabaseManager.sharedInstance().writableDatabase
        // Dropping the table makes the next read fail inside its SQL call.
        db.execSQL("DROP TABLE contact_info")

        assertThrows(SQLiteException::class.java) { AIDatabaseManager.getContactInfo(0, 10) }
        // Checked on the same database the read used, after the exception has left getContactInfo.
        assertFalse(db.inTransaction())
    }
}
