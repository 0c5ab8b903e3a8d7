/*
 * Checks how PortalWriteJournal guards portal writes. begin records a write and refuses another
 * with the same company, operator, endpoint and payload action while the first is open, and a
 * later begin is allowed once resolve has run. pending offers a write for recovery only after
 * uncertain has marked it, and only to its own operator in its own market. complete then removes
 * it from pending.
 */
package com.valmevia.dir.android

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortalWriteJournalTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val save = JSONObject().put("action", "save").put("name", "Kavarna Čebela")

    @Test
    fun unconfirmedWriteBlocksTheSameActionUntilResolved() {
        val first = PortalWriteJournal(context).begin(42, "Ana@Example.si", "si", "crm-admin.php", save)
        // A second journal over the same file and the operator in another case are still blocked.
        val again = PortalWriteJournal(context)
        assertThrows(IllegalStateException::class.java) { again.begin(42, "ana@example.si", "si", "crm-admin.php", save) }
        // Marking the write uncertain does not free it: the next begin is still refused, and only
        // resolve frees it here.
        again.uncertain(first)
        assertThrows(IllegalStateException::class.java) { again.begin(42, "ana@example.si", "si", "crm-admin.php", save) }
        // Another action, company or market is a different write.
        again.begin(42, "ana@example.si", "si", "crm-admin.php", JSONObject().put("action", "delete"))
        again.begin(7, "ana@example.si", "si", "crm-admin.php", save)
        again.resolve(first)
        // After resolve the same write can begin again, and it carries the same payload.
        val retry = again.begin(42, "ana@example.si", "si", "crm-admin.php", save)
        assertEquals("Kavarna Čebela", retry.payload.getString("name"))
    }

    @Test
    fun uncertainWriteIsPendingOnlyForItsOperator() {
        val journal = PortalWriteJournal(context.getSharedPreferences("dir_portal_writes", Context.MODE_PRIVATE))
        val org = Org(42, "Valmevia", "admin", "dir_365")
        val ana = Session(email = "ANA@example.si", name = "Ana", org = org, orgs = listOf(org), capabilities = emptySet(),
            level = 1, planLabel = "", invoicesUsed = 0, invoicesLimit = 0)
        val record = journal.begin(42, "ana@example.si", "si", "crm-admin.php", save)
        // While the request is in flight in this process it is not offered for recovery.
        assertTrue(journal.pending(ana, "si").isEmpty())
        journal.uncertain(record)
        // Recovery lists the record by its key.
        assertEquals(listOf(record.key), journal.pending(ana, "si").map { it.key })
        assertTrue(journal.pending(ana, "hr").isEmpty())
        assertTrue(journal.pending(ana.copy(email = "bor@example.si"), "si").isEmpty())
        journal.complete(record)
        assertTrue(journal.pending(ana, "si").isEmpty())
    }
}
