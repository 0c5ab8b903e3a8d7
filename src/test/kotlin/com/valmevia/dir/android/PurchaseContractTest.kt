/*
 * Checks the purchase rules on their own. PurchaseContract.document accepts a portal reply only
 * when its ledger plan balances and it belongs to the company asked for; error turns refusal codes
 * into messages; prepare types a copy of the editor for sending. PurchaseStore keeps a pending
 * intent per user, company and market and blocks the next begin until that intent is completed. A
 * retry needs the intent first marked absent. A PurchaseIntent accepts only a reply with the state
 * and requestId its action asks for. The last test runs DirApi against a live PortalServer: a
 * purchases member is refused approve, post and reopen but may cancel.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.valmevia.dir.portal.PortalServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseContractTest {
    private val org = Org(3, "Kavarna Čebela d.o.o.", "member", "corp")
    /**
     * User 11 in company 3. The mixed-case email is later matched by its lower-case form.
     */
    private val session = Session("Ana@Cebela.si", "Ana", org, listOf(org), setOf("received.read", "received.write"), 1, "Corp", 0, 0, userId = 11)
    private val store = PurchaseStore(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("dir_session", Context.MODE_PRIVATE))

    /**
     * A write body with a fresh requestId on every call, document 7 at revision 1, and company 3
     * unless another is given.
     */
    private fun body(action: String, company: Long = 3) = JSONObject().put("action", action).put("orgId", company)
        .put("requestId", UUID.randomUUID().toString()).put("reason", "Pregledano").put("id", 7).put("revision", 1)

    /**
     * A portal reply for document 7 at revision 2. debit and credit are the plan's totals, and
     * entries are its lines, each on account 3100. The state and the company can be varied.
     */
    private fun reply(debit: Long, credit: Long, vararg entries: Pair<String, Long>, state: String = "draft", company: Long = 3) =
        JSONObject().put("ok", true).put("document", JSONObject().put("id", 7).put("org_id", company).put("revision", 2)
            .put("kind", "receipt").put("state", state).put("data", JSONObject())
            .apply { listOf("lines", "entries", "history", "allocations", "related").forEach { put(it, JSONArray()) } }
            .put("snapshot", JSONObject().put("plan", JSONObject().put("debit_cents", debit).put("credit_cents", credit).put("movements", JSONArray())
                .put("entries", JSONArray(entries.map { JSONObject().put("side", it.first).put("account_code", "3100").put("cents", it.second) })))))

    /**
     * Runs block, requires an IllegalArgumentException and returns its message, so each refusal is
     * checked by its wording.
     */
    private fun refusal(block: () -> Unit): String? = assertThrows(IllegalArgumentException::class.java) { block() }.message

    @Test
    fun ledgerPlanMustBalance() {
        // Debits of 1000 + 250 = 1250 match the credit entry of 1250 and both totals, so the
        // document is accepted and its id read.
        assertEquals(7L, PurchaseContract.document(reply(1250, 1250, "debit" to 1000, "debit" to 250, "credit" to 1250), 3).getLong("id"))
        // Here each side's entries match its own total; only the totals differ, 1250 against 1000.
        assertEquals("Pregled podknjige ni uravnotežen.", refusal { PurchaseContract.document(reply(1250, 1000, "debit" to 1250, "credit" to 1000), 3) })
        // Equal totals are not enough: the entries must add up to them.
        assertEquals("Vsota knjižb ni potrjena.", refusal { PurchaseContract.document(reply(1250, 1250, "debit" to 1000, "credit" to 1250), 3) })
    }

    @Test
    fun refusalCodesBecomeMessages() {
        val changed = "Dokument ali izvirnik se je spremenil. Vnos ostaja ohranjen; ponovno preberite in preglejte podatke."
        // Both conflict codes share one message.
        assertEquals(changed, PurchaseContract.error("revision_conflict"))
        assertEquals(changed, PurchaseContract.error("source_changed"))
        // An unknown code is quoted in the message as it stands.
        assertEquals("Portal je zavrnil zahtevo (ledger_locked). Vnos ostaja ohranjen.", PurchaseContract.error("ledger_locked"))
    }

    @Test
    fun prepareTypesACopyAndRefusesABillWithoutOriginal() {
        val editor = PurchaseContract.freshEditor("receipt").put("supplier_id", "5").put("external_ref", "PR-14").put("lines", JSONArray().put(
            JSONObject().put("purpose", "stock").put("quantity", "2,5").put("_cost", "12,5").put("item_id", "9").put("warehouse_id", "1").put("conversion_n", "1").put("conversion_d", "1")))
        // prepare returns a typed copy of the line: quantity "2,5" becomes "2.5", the cost "12,5"
        // EUR becomes 1250 cents, and the helper field _cost is dropped.
        val line = PurchaseContract.prepare(editor).getJSONArray("lines").getJSONObject(0)
        assertEquals(listOf(1250L, "2.5", false), listOf(line.get("cost_cents"), line.get("quantity"), line.has("_cost")))
        // The editor itself still holds the typed "12,5".
        assertEquals("12,5", editor.getJSONArray("lines").getJSONObject(0).getString("_cost"))
        // A bill needs a supplier original. The editor is copied through its JSON text, so the
        // kind change stays off it.
        assertEquals("Izberite izvirnik dobavitelja.", refusal { PurchaseContract.prepare(JSONObject(editor.toString()).put("kind", "bill")) })
    }

    @Test
    fun aPendingIntentBlocksTheNextUntilItIsCompleted() {
        val intent = store.begin(session, "SI", body("approve"))
        // pending finds the intent for the same session given in lower case, and a second begin is
        // refused while it waits.
        assertEquals(intent, store.pending(session.copy(email = "ana@cebela.si"), "SI"))
        assertEquals("Najprej preverite izid prejšnjega zahtevka nabave.", assertThrows(IllegalStateException::class.java) { store.begin(session, "SI", body("post")) }.message)
        // acquire marks the intent as being sent. A second acquire is refused until release runs,
        // which the finally block guarantees.
        store.acquire(intent)
        try {
            assertEquals("Zahtevek že poteka.", assertThrows(IllegalStateException::class.java) { store.acquire(intent) }.message)
        } finally { store.release(intent) }
        // Once the intent is completed, nothing is pending and a new begin goes through.
        store.complete(intent)
        assertNull(store.pending(session, "SI"))
        store.complete(store.begin(session, "SI", body("post")))
    }

    @Test
    fun retryNeedsAConfirmedAbsence() {
        val intent = store.begin(session, "SI", body("post"))
        // A retry may acquire only an intent that absent has marked as not written by the portal.
        assertThrows(IllegalStateException::class.java) { store.acquire(intent, retry = true) }
        store.absent(intent)
        assertTrue(store.pending(session, "SI")!!.absent)
        store.acquire(intent, retry = true)
        store.release(intent)
        // Releasing after the retry clears the absent mark again.
        assertFalse(store.pending(session, "SI")!!.absent)
    }

    @Test
    fun aReplyCompletesOnlyTheStateAndRevisionTheActionAskedFor() {
        // An approve intent expects a reply in state approved that carries the intent's own
        // requestId.
        val intent = PurchaseIntent(11, "ana@cebela.si", 3, "SI", body("approve").toString())
        val answer = { state: String, id: String -> reply(1250, 1250, "debit" to 1250, "credit" to 1250, state = state).put("requestId", id).put("replayed", false) }
        // The acknowledgement returns the reply's document at revision 2.
        assertEquals(2L, intent.acknowledgement(answer("approved", intent.requestId)).getLong("revision"))
        // State posted answers a different action, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { intent.acknowledgement(answer("posted", intent.requestId)) }
        // A requestId the intent did not send cannot confirm it.
        assertEquals("Izida ni mogoče potrditi. Preberite stanje zahtevka.", refusal { intent.acknowledgement(answer("approved", UUID.randomUUID().toString())) })
    }

    @Test
    fun intentsStayWithTheirUserCompanyAndMarket() {
        // Company 4 is not the session's company 3, so begin refuses it. Action get is refused as
        // well.
        refusal { store.begin(session, "SI", body("approve", company = 4)) }
        refusal { store.begin(session, "SI", body("get")) }
        val intent = store.begin(session, "SI", body("save"))
        // Another user of the same company sees nothing pending. belongsTo checks both the user id
        // and the market.
        assertNull(store.pending(session.copy(userId = 12, email = "bor@cebela.si"), "SI"))
        assertTrue(intent.belongsTo(session, "SI"))
        assertFalse(intent.belongsTo(session.copy(userId = 12), "SI"))
        assertFalse(intent.belongsTo(session, "HR"))
        // A reply for company 4 is refused when company 3 was asked for.
        assertEquals("Dokument pripada drugemu podjetju ali številki.", refusal { PurchaseContract.document(reply(0, 0, company = 4), 3) })
    }

    @Test
    fun onlyAnAdminApprovesPostsOrReopens() {
        // A live PortalServer is started, and the finally block always stops it.
        val portal = PortalServer.start(0).also { it.setSystemProperties() }
        try {
            val company = portal.state.companies[0]
            // The shared state is changed under its lock, because the running server handles
            // requests against it.
            val buyer = synchronized(portal.state) {
                // Bor joins the company with role purchases, not admin.
                portal.state.addUser("nabava@podjetje.test", "Bor Kupec", "Geslo-2024!").also { company.members[it.id] = "purchases" }
            }
            // The stored draft starts at revision 1, while the reply built above carries 2.
            val doc = reply(0, 0, company = company.id).getJSONObject("document").put("revision", 1).also { synchronized(portal.state) { company.purchases.documents += it } }
            val api = DirApi(ApplicationProvider.getApplicationContext())
            // DirApi signs in as the buyer and binds the session's company.
            val buyerSession = runBlocking { api.login(buyer.email, "Geslo-2024!") }.also { api.bindCompany(it.org.id) }
            val values = JSONObject().put("reason", "Pregledano").put("id", doc.getLong("id")).put("revision", 1)
            listOf("approve", "post", "reopen").forEach { action ->
                assertEquals("Pregled in knjiženje potrdi administrator.", refusal { runBlocking { api.purchaseWrite(buyerSession, action, JSONObject(values.toString())) } })
            }
            // No intent is left pending, and the document keeps state draft at revision 1, so each
            // refusal came before any write.
            assertNull(api.pendingPurchase(buyerSession))
            assertEquals("draft" to 1L, synchronized(portal.state) { doc.getString("state") to doc.getLong("revision") })
            // Cancelling a draft needs no admin.
            assertEquals("cancelled", runBlocking { api.purchaseWrite(buyerSession, "cancel", values) }.getString("state"))
        } finally { portal.stop() }
    }
}
