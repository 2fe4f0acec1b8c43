package jp.co.bradavio.AIBeaconSDK

import org.junit.Assert.assertEquals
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
        assertEquals(listOf("b"), AIDatabaseManager.getContactInfo(1, 1).map { it.unitId() })
        assertEquals(listOf("b", "c"), AIDatabaseManager.getContactInfo(1, 0).map { it.unitId() })
    }
}
