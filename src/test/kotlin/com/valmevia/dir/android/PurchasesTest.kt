/*
 * Nabava through MainActivity against the portal stand-in, one test per job, and the
 * role rule the client keeps itself (approve, post and reopen need an admin).
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.valmevia.dir.portal.Call
import com.valmevia.dir.portal.PortalState
import com.valmevia.dir.portal.addReceived
import com.valmevia.dir.portal.purchaseAdmin
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.valmevia.dir.portal.Session as PortalSession

/**
 * Every test runs in a tall 411 × 900 dp window, with PrintManager swapped for PrintManagerStandIn
 * so print jobs are recorded by name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp", shadows = [PrintManagerStandIn::class])
class PurchasesTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    private val company get() = appUnderTest.company
    private val app get() = appUnderTest.app
    private val rule = appUnderTest.rule

    /**
     * Seeds supplier 501, item 601 and warehouse 701. receipt() writes these ids into its line,
     * and the editor's selects offer them by name.
     */
    init {
        company.partners += JSONObject().put("id", 501).put("name", "Dobavitelj d.o.o.").put("taxNo", "23456789").put("isSupplier", true)
        company.items += JSONObject().put("id", 601).put("code", "MOKA").put("name", "Moka").put("unit", "kg")
        company.purchases.warehouses += JSONObject().put("id", 701).put("code", "GL").put("name", "Glavno skladišče")
    }

    /** Laid out on the screen: the lists keep the rows they scrolled away from, unplaced, for reuse. */
    private val placed = SemanticsMatcher("placed") { it.boundsInRoot.height > 0f }

    /**
     * Only nodes with a laid-out height count, so a row kept unplaced after scrolling does not
     * pass as shown.
     */
    private fun seen(text: String, substring: Boolean) = rule.onAllNodes(hasText(text, substring) and placed).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 30 seconds for a placed node containing the text. Unlike show, it never scrolls.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) { seen(text, substring = true) }

    /** Waits until [text] is on the screen, scrolling the open list to it where it is one of the list's rows. */
    private fun show(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        // Either the text is already placed, or the lazy list scrolls to it. runCatching turns a
        // failed scroll, while the row or the list is not there yet, into another round of the
        // wait.
        seen(text, substring) || runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring) and placed) }.isSuccess
    }

    private fun signIn() = appUnderTest.signIn()

    /** Signs in and opens Nabava, once the register is loaded. */
    private fun openPurchases() {
        signIn()
        rule.onNodeWithText("Več").performClick()
        // Nabava lies further down the Več list, so it is scrolled into view first.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Nabava"))
        rule.onNodeWithText("Nabava").performClick()
        // New document becomes enabled only once the register has loaded, which is the signal to
        // go on.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("New document") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits until the screen's request is done (its progress bar is gone). */
    private fun settle() = rule.waitUntil(30_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }

    /**
     * click first waits for the running request and scrolls the text into view. It then clicks the
     * first placed match and lets the UI go idle before the next step.
     */
    private fun click(text: String) {
        settle()
        show(text)
        rule.onAllNodes(hasText(text) and placed)[0].performClick()
        rule.waitForIdle()
    }

    /**
     * performTextReplacement replaces the field's whole value, so a retyped field ends up holding
     * only the new text.
     */
    private fun type(label: String, value: String) {
        settle()
        show(label)
        rule.onNode(hasText(label) and placed).performTextReplacement(value)
    }

    /** Picks [choice] in the select that now shows [shown]. */
    private fun pick(shown: String, choice: String) {
        click(shown)
        rule.onNodeWithText(choice).performClick()
    }

    /** Answers the screen's confirmation dialog. */
    private fun confirm() = rule.onNodeWithText("Zavrzi").performClick()

    /**
     * Opens a document by its number PUR-id, then waits for its ledger view and for its request to
     * finish.
     */
    private fun open(id: Long) {
        type("PUR številka", "PUR-$id")
        click("Odpri")
        waitFor("Podknjiga nabave · ")
        settle()
    }

    /** The file a send intent shares: FileProvider's "cache" root is the app's cache folder. */
    private fun shared(send: Intent) = File(app.cacheDir, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.removePrefix("/cache/"))

    /**
     * The draft is the only preferences entry whose key starts with purchase-draft:. single fails
     * if there is none or more than one.
     */
    private fun draft() = app.getSharedPreferences("dir_session", Context.MODE_PRIVATE).all.entries.single { it.key.startsWith("purchase-draft:") }.value as String

    private fun document(id: Long) = synchronized(portal.state) { company.purchases.document(id) }

    /** Calls purchase-admin.php in the stand-in as the admin on another device. */
    private fun portalCall(action: String, body: JSONObject): JSONObject = synchronized(portal.state) {
        // The seeded user acts as the admin.
        val admin = portal.state.user(PortalState.SEED_EMAIL)!!
        // getOrPut creates the other-device session once and reuses it on later calls.
        portal.state.sessions.getOrPut("other-device") { PortalSession("other-device", admin, company.id) }
        // body is changed in place, gaining the action and the company id before the call.
        purchaseAdmin(Call(portal.state, body.put("action", action).put("orgId", company.id), "other-device", company.id))
    }

    /**
     * Each write carries a fresh requestId and, when a document is given, its id and its current
     * revision.
     */
    private fun write(doc: JSONObject? = null) = JSONObject().put("requestId", UUID.randomUUID().toString()).put("reason", "Pregledano")
        .apply { doc?.let { put("id", it.getLong("id")).put("revision", it.getLong("revision")) } }

    /**
     * Gives every account key a code counted from 4000 in key order: the first key 4000, the
     * second 4001, and so on.
     */
    private fun accounts() = JSONObject().apply { PurchaseContract.accounts.keys.forEachIndexed { i, key -> put(key, "${4000 + i}") } }

    /** A stock receipt of two kilograms of coffee for 10.00 EUR (or, with the supplier's [original], its bill), saved through the stand-in and taken on to [state]. */
    private fun receipt(ref: String, state: String = "draft", original: JSONObject? = null): JSONObject {
        // With an original the kind becomes bill; without one it is receipt.
        val data = JSONObject().put("kind", if (original == null) "receipt" else "bill").put("supplier_id", 501).put("external_ref", ref).put("document_date", "2025-03-04")
            .put("accounts", accounts()).put("source_reviewed", false).put("lines", JSONArray().put(JSONObject().put("description", "Moka")
                .put("purpose", "stock").put("quantity", "2").put("cost_cents", 1000).put("item_id", 601).put("warehouse_id", 701)
                .put("conversion_n", 1).put("conversion_d", 1).put("allocations", JSONArray())))
        // The bill refers to its original by public id at revision 1 and is marked reviewed.
        original?.let { data.put("source_public_id", it.getString("public_id")).put("source_revision", 1).put("source_reviewed", true) }
        var doc = portalCall("save", write().put("document", data)).getJSONObject("document")
        // take counts the steps to the wanted state: draft takes none, approved takes approve, and
        // posted takes approve then post. An unknown state gives index -1, and take throws.
        listOf("approve", "post").take(listOf("draft", "approved", "posted").indexOf(state)).forEach {
            // Each step sends the document returned by the step before, so the next write carries
            // the new revision.
            doc = portalCall(it, write(doc)).getJSONObject("document")
        }
        return doc
    }

    /** A supplier's invoice as the portal read it: one line per description, classified as expense. */
    private fun original(number: String, taxId: String = "SI23456789", lines: List<String> = listOf("Svetovanje")) = synchronized(portal.state) {
        // Each line is 10000 net and 12200 gross, so two lines give gross_cents 24400. The PDF
        // bytes are "%PDF-1.4 " followed by the number, which the sharing test reads back.
        company.addReceived(JSONObject().put("document_type", "invoice").put("supplier_name", "Dobavitelj d.o.o.").put("supplier_tax_id", taxId)
            .put("invoice_number", number).put("issue_date", "2025-03-03").put("currency", "EUR").put("gross_cents", 12200 * lines.size)
            .put("lines", JSONArray(lines.map { JSONObject().put("description", it).put("quantity", "1").put("unit", "h").put("net_cents", 10000).put("gross_cents", 12200) })),
            lines.map { "expense" }, "$number.pdf" to "%PDF-1.4 $number".toByteArray())
    }

    /** Starts a new bill from the supplier original with this number, as far as a reviewed draft on the phone. */
    private fun billFrom(number: String) {
        click("New document")
        // Choosing an original asks for confirmation, which confirm answers.
        pick("Izberite izvirnik", "$number · Dobavitelj d.o.o.")
        confirm()
        show("Postavka 1", substring = true)
        // The first checkbox, back up at the header: the original, supplier and amounts are reviewed.
        show("Izvirnik, dobavitelja in zneske sem preveril.")
        rule.onAllNodes(isToggleable())[0].performClick()
    }

    @Test
    fun loadsAndPagesTheRegister() {
        receipt("PR-1")
        // 21 receipts in all, with PR-1 saved first and PR-21 last.
        repeat(20) { receipt("PR-${it + 2}") }
        openPurchases()
        // The first page shows PR-21 but not PR-1, so the register runs newest first and a page
        // holds fewer than 21 rows.
        waitFor("PR-21")
        rule.onNodeWithText("PR-1 ·", substring = true).assertDoesNotExist()
        click("Next")
        waitFor("PR-1 ·")
        // On the last page Next is gone.
        rule.onNodeWithText("Next").assertDoesNotExist()
        click("First")
        waitFor("PR-21")
        rule.onNodeWithText("PR-1 ·", substring = true).assertDoesNotExist()
    }

    @Test
    fun opensADocumentAndAddsACounterpart() {
        val old = receipt("PR-OLD", "posted")
        repeat(20) { receipt("PR-${it + 2}") }
        openPurchases()
        // The old receipt is not on the register's first page; it opens by its number.
        open(old.getLong("id"))
        // The header shows the number together with the state Knjižen of a posted document.
        rule.onNodeWithText("PUR-${old.getLong("id")} · Knjižen").assertExists()
        click("Close")
        type("PUR številka", "PUR-999999")
        click("Odpri")
        // An unknown number shows the portal's not_found refusal and opens nothing.
        waitFor("Portal je zavrnil zahtevo (not_found).")
        rule.onNodeWithText("PR-OLD", substring = true).assertDoesNotExist()
        type("PUR številka", "PUR-${old.getLong("id")}")
        // With the old number typed again, Dodaj protidokument shows PR-OLD without any portal
        // refusal.
        click("Dodaj protidokument")
        show("PR-OLD", substring = true)
        rule.onNodeWithText("Portal je zavrnil zahtevo", substring = true).assertDoesNotExist()
    }

    @Test
    fun startsClosesAndReloadsWithTheUnsavedGuard() {
        val doc = receipt("PR-1")
        openPurchases()
        click("New document")
        waitFor("Nov dokument")
        type("Zunanja referenca", "R-77")
        // Closing with a typed reference asks before dropping it, and Prekliči keeps the editor
        // and its text.
        click("Close")
        rule.onNodeWithText("Zavrzi neshranjeni vnos?").assertExists()
        rule.onNodeWithText("Prekliči").performClick()
        rule.onNodeWithText("R-77").assertExists()
        click("Close")
        // Confirming discards the new document and returns to the register.
        confirm()
        waitFor("PR-1")
        rule.onNodeWithText("Nov dokument").assertDoesNotExist()
        open(doc.getLong("id"))
        // Another device changes the document: reload refuses to go on over the stale copy.
        portalCall("approve", write(doc))
        click("Reload")
        waitFor("Dokument se je spremenil.")
    }

    @Test
    fun keepsEditedHeaderAndLinesAsADraftOnThePhone() {
        openPurchases()
        click("New document")
        // Switching the kind from Dobaviteljev račun to Prevzem zaloge asks for confirmation.
        pick("Dobaviteljev račun", "Prevzem zaloge")
        confirm()
        show("Dodaj postavko", substring = true)
        // Each Izberite select is picked in turn: the supplier first, then the item and the
        // warehouse on the new line.
        pick("Izberite", "Dobavitelj d.o.o.")
        type("Zunanja referenca", "PR-9")
        click("Dodaj postavko")
        type("Opis", "Moka")
        type("Znesek", "12,50")
        pick("Izberite", "MOKA · Moka (kg)")
        pick("Izberite", "GL · Glavno skladišče")
        // Pokaži oznake shows the account fields, such as Zaloga blaga.
        click("Pokaži oznake")
        type("Zaloga blaga", "3100")
        // The app ends and starts again: the draft comes back from the phone.
        rule.activityRule.scenario.recreate()
        // After recreate, each typed and picked value is shown again.
        listOf("PR-9", "Moka", "12,50", "MOKA · Moka (kg)", "GL · Glavno skladišče").forEach(::show)
        val editor = JSONObject(draft()).getJSONObject("editor")
        // The stored editor keeps supplier_id as the string "501", and the Zaloga blaga code under
        // accounts.inventory.
        assertEquals(listOf("receipt", "501", "3100"), listOf(editor.getString("kind"), editor.getString("supplier_id"), editor.getJSONObject("accounts").getString("inventory")))
    }

    @Test
    fun choosesReplacesAndOpensTheSupplierOriginal() {
        original("R-100")
        // R-200 has two lines, and HR-5 carries an HR tax id.
        val second = original("R-200", lines = listOf("Najem", "Čiščenje"))
        original("HR-5", taxId = "HR12345678901")
        openPurchases()
        billFrom("R-100")
        // The bill takes over the line of R-100.
        rule.onNodeWithText("Svetovanje").assertExists()
        type("Šifra ali številka obstoječega dokumenta", "R-200")
        // Zamenjaj izvirnik swaps in the original whose number was typed; after confirmation,
        // R-200's lines replace the old ones.
        click("Zamenjaj izvirnik")
        confirm()
        show("Čiščenje", substring = true)
        // An original of a foreign supplier is refused, and the lines stay.
        pick("R-200 · Dobavitelj d.o.o.", "HR-5 · Dobavitelj d.o.o.")
        confirm()
        waitFor("Prva izvedba podpira domače izvirnike v EUR.")
        show("Najem")
        // Odpri izvirnik shows the original's data, its supplier and number, and its attached
        // file.
        click("Odpri izvirnik")
        waitFor("Izvorni podatki")
        rule.onNodeWithText("Dobavitelj d.o.o. · R-200").assertExists()
        rule.onNodeWithText("R-200.pdf").assertExists()
        // The saved draft points at R-200 by public id, not at the refused HR-5.
        assertEquals(second.getString("public_id"), JSONObject(draft()).getJSONObject("editor").getString("source_public_id"))
    }

    @Test
    fun savesApprovesPostsReopensAndCancels() {
        val doc = receipt("PR-1")
        val other = receipt("PR-2")
        openPurchases()
        open(doc.getLong("id"))
        // Odobri without a reason is refused with the reason prompt.
        click("Odobri")
        waitFor("Vnesite razlog (največ 1000 znakov).")
        // Each write asks for its own reason.
        listOf("Odobri" to "Pregledan", "Vrati u draft" to "Osnutek", "Odobri" to "Pregledan").forEach { (button, state) ->
            type("Razlog predložitve", "Pregledan prevzem")
            // Vrati u draft takes an approved document back to Osnutek, and the header shows each
            // state in turn.
            click(button)
            show("PUR-${doc.getLong("id")} · $state", substring = true)
        }
        type("Razlog predložitve", "Knjiženo")
        click("Knjiži")
        // Knjiži asks for confirmation before posting.
        confirm()
        show("PUR-${doc.getLong("id")} · Knjižen", substring = true)
        // Revision 5 follows from the writes: save 1, approve 2, back to draft 3, approve 4, post
        // 5.
        assertEquals("posted" to 5L, document(doc.getLong("id")).let { it.getString("state") to it.getLong("revision") })
        click("Close")
        open(other.getLong("id"))
        type("Razlog predložitve", "Napačen dobavitelj")
        // Prekini osnutak cancels the draft after confirmation, with its own reason.
        click("Prekini osnutak")
        confirm()
        show("PUR-${other.getLong("id")} · Preklican", substring = true)
        assertEquals("cancelled", document(other.getLong("id")).getString("state"))
    }

    @Test
    fun exportsAPostedBillToTheLedger() {
        // A posted bill built from the original R-100.
        val id = receipt("R-100", "posted", original("R-100")).getLong("id")
        openPurchases()
        open(id)
        show("Potrdi izvoz v glavno knjigo")
        // The export button stays disabled until a reason is typed.
        rule.onNode(hasText("Potrdi izvoz v glavno knjigo") and placed).assertIsNotEnabled()
        type("Razlog glavnoknjižnega izvoza", "Izvoz za marec")
        click("Potrdi izvoz v glavno knjigo")
        show("exportToLedger · Izvoz za marec", substring = true)
        // The last history entry records the export action and its reason, while the state stays
        // posted.
        val last = document(id).getJSONArray("history").let { it.getJSONObject(it.length() - 1) }
        assertEquals(listOf("posted", "exportToLedger", "Izvoz za marec"), listOf(document(id).getString("state"), last.getString("action"), last.getString("reason")))
    }

    @Test
    fun refusesADocumentWhoseEntriesDoNotBalance() {
        val doc = receipt("PR-1")
        // Lowering the stored plan's credit total to 900 makes it differ from its debit total.
        synchronized(portal.state) { document(doc.getLong("id")).getJSONObject("snapshot").getJSONObject("plan").put("credit_cents", 900) }
        openPurchases()
        type("PUR številka", "PUR-${doc.getLong("id")}")
        click("Odpri")
        waitFor("Pregled podknjige ni uravnotežen.")
        // The document is not opened.
        rule.onNodeWithText("PUR-${doc.getLong("id")} · Osnutek").assertDoesNotExist()
    }

    @Test
    fun recoversAndRetriesAnUnconfirmedWrite() {
        original("R-100")
        openPurchases()
        billFrom("R-100")
        type("Razlog predložitve", "Nov račun")
        // The stand-in stores the bill but the reply is lost.
        company.purchases.loseNextReply = true
        // Sačuvaj saves, and the lost reply leaves the write unconfirmed.
        click("Sačuvaj")
        waitFor("Izid še ni potrjen · save")
        // Retry is not offered before recovery has shown the write to be absent.
        rule.onNodeWithText("Retry").assertDoesNotExist()
        // Recover finds the stored bill and shows it as a draft, and the notice clears.
        click("Recover")
        show(" · Osnutek", substring = true)
        rule.onNodeWithText("Izid še ni potrjen", substring = true).assertDoesNotExist()
        val id = company.purchases.documents.single().getLong("id")
        // Now the approval never reaches the stand-in: recovery finds nothing, and the same request is sent again.
        company.purchases.failNextWrite = true
        type("Razlog predložitve", "Pregledano")
        click("Odobri")
        waitFor("Izid še ni potrjen · approve")
        click("Recover")
        // Recovery reports that the request was not written, and only then does Retry appear.
        waitFor("Zahtevek ni zapisan.")
        click("Retry")
        show("PUR-$id · Pregledan", substring = true)
        // The history holds save and approve once each, so neither the recovered reply nor the
        // retry made a second write.
        assertEquals(listOf("save", "approve"), document(id).getJSONArray("history").let { h -> (0 until h.length()).map { h.getJSONObject(it).getString("action") } })
    }

    @Test
    fun preparesADocumentAndItsReversal() {
        val doc = receipt("PR-1", "posted")
        openPurchases()
        click("New document")
        pick("Dobaviteljev račun", "Prevzem zaloge")
        confirm()
        // Prepared without a supplier: the contract refuses before anything is sent.
        type("Razlog predložitve", "Prevzem")
        click("Pripravi")
        confirm()
        // The refusal names the field that failed to parse as an integer.
        waitFor("Neveljavno celo število: supplier_id.")
        click("Close")
        confirm()
        open(doc.getLong("id"))
        // Razveljavi on a posted document opens, after confirmation, a reversal editor referring
        // to PR-1.
        click("Razveljavi")
        confirm()
        show("PR-1 / razveljavitev", substring = true)
        type("Razlog predložitve", "Napačen prevzem")
        click("Pripravi")
        confirm()
        show(" · Osnutek", substring = true)
        val reversal = company.purchases.documents.single { it.getString("kind") == "reversal" }
        // The reversal points at the posted receipt through original_id.
        assertEquals(doc.getLong("id"), reversal.getLong("original_id"))
        val plan = reversal.getJSONObject("snapshot").getJSONObject("plan")
        // Its plan mirrors the receipt: the first entry is credit and the second debit, and the
        // stock movement goes out.
        assertEquals(listOf("credit", "debit"), (0 until 2).map { plan.getJSONArray("entries").getJSONObject(it).getString("side") })
        assertEquals("out", plan.getJSONArray("movements").getJSONObject(0).getString("direction"))
    }

    @Test
    fun exportsWithoutPrintingAndPrints() {
        val doc = receipt("PR-1")
        openPurchases()
        open(doc.getLong("id"))
        val shadow = shadowOf(rule.activity)
        click("Izvozi brez tiskanja")
        // Izvozi brez tiskanja starts a chooser whose EXTRA_INTENT is a send of a PDF.
        rule.waitUntil(30_000) { shadow.peekNextStartedActivity() != null }
        val send = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        // The shared file starts with %PDF-.
        assertEquals("%PDF-", shared(send).readBytes().copyOf(5).decodeToString())
        // jobs is one list shared across tests, so it is cleared first.
        PrintManagerStandIn.jobs.clear()
        click("Izvozi in natisni")
        settle()
        // Printing starts no activity. It hands a single job, named after the document number, to
        // the print manager.
        assertNull(shadow.peekNextStartedActivity())
        assertEquals(listOf("dIR-PUR-${doc.getLong("id")}.pdf"), PrintManagerStandIn.jobs)
        // Unsaved changes: the PDF would not show them, so export waits for a save.
        type("Zunanja referenca", "PR-2")
        show("Izvozi brez tiskanja")
        rule.onNode(hasText("Izvozi brez tiskanja") and placed).assertIsNotEnabled()
    }

    @Test
    fun sharesAnAttachmentOfTheSourceOriginal() {
        original("R-100")
        openPurchases()
        billFrom("R-100")
        click("Odpri izvirnik")
        waitFor("Izvorni podatki")
        val shadow = shadowOf(rule.activity)
        rule.onNodeWithText("R-100.pdf").performClick()
        rule.waitUntil(30_000) { shadow.peekNextStartedActivity() != null }
        val send = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("%PDF-1.4 R-100", shared(send).readText())
        // The portal now serves other bytes under the same hash: the app checks the hash and refuses them.
        synchronized(portal.state) { company.received.files.replaceAll { _, _ -> "%PDF-1.4 drugo".toByteArray() } }
        rule.onNodeWithText("R-100.pdf").performClick()
        waitFor("Izvirnik nima potrjene zgoščene vrednosti.")
        // The refused file is not shared.
        assertNull(shadow.peekNextStartedActivity())
    }

    @Test
    fun rereadsADocument() {
        val doc = receipt("PR-1")
        openPurchases()
        open(doc.getLong("id"))
        // A local edit, then a change made on another device.
        type("Zunanja referenca", "PR-1-X")
        portalCall("approve", write(doc))
        click("Ponovno preberi")
        confirm()
        // Rereading after confirmation drops PR-1-X and shows the newer approved state.
        show("PUR-${doc.getLong("id")} · Pregledan", substring = true)
        rule.onNodeWithText("PR-1-X").assertDoesNotExist()
    }
}

/** Stand-in for the device's print service, which Robolectric lacks: it keeps the names of the jobs handed to it. */
@Implements(PrintManager::class)
class PrintManagerStandIn {
    /**
     * Returns no print job and only records the job's name.
     */
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? = null.also { jobs += name }

    /**
     * Shared by every instance across tests; exportsWithoutPrintingAndPrints clears it before use.
     */
    companion object { val jobs = mutableListOf<String>() }
}
