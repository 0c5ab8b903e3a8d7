/*
 * Banka and Izpiski through MainActivity against the portal stand-in, and the rules
 * they rest on: the statement file checks, the raw-hash recovery and paging with afterId.
 */
package com.valmevia.dir.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.valmevia.dir.portal.BankDocument
import com.valmevia.dir.portal.BankMail
import com.valmevia.dir.portal.PortalState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall phone, so that a page's short lists are on screen whole.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class BankTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    /**
     * Getters, because company is read from the portal state and vm from the running activity each
     * time they are used.
     */
    private val company get() = appUnderTest.company
    private val app get() = appUnderTest.app
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm

    private fun waitFor(text: String) = appUnderTest.waitFor(text)

    private fun signIn() = appUnderTest.signIn()

    private fun openPage(label: String) = appUnderTest.openPage(label)

    /** Scrolls the open page to the node with this text, once it is there. */
    private fun scrollTo(text: String) = rule.waitUntil(30_000) {
        // performScrollToNode throws while no node with the text is in the lazy list yet, for
        // example before the page's data has loaded; runCatching turns that into a false, so
        // waitUntil retries until the scroll succeeds.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** Clicks the node once it is enabled: a button of the page is disabled while a step runs. */
    private fun click(text: String) {
        scrollTo(text)
        // The wait needs a node that both matches and is enabled, since a click on a disabled
        // button does nothing.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText expects exactly one node, so the text must be unique on the page.
        rule.onNodeWithText(text, substring = true).performClick()
    }

    /**
     * Builds one booked camt entry. A credit is marked CRDT and names the party as debtor; a debit
     * is marked DBIT and names it as creditor. For example, entry("18.30", false, "Banka NLB",
     * text = "Provizija") gives a DBIT entry whose creditor is Banka NLB, with Provizija as free
     * text and an empty reference.
     */
    private fun entry(amount: String, credit: Boolean, party: String, ref: String = "", text: String = "") =
        "<Ntry><Amt Ccy=\"EUR\">$amount</Amt>" +
            "<CdtDbtInd>${if (credit) "CRDT" else "DBIT"}</CdtDbtInd><Sts>BOOK</Sts><BookgDt><Dt>2025-03-10</Dt></BookgDt>" +
            "<NtryDtls><TxDtls><RltdPties><${if (credit) "Dbtr" else "Cdtr"}><Nm>$party</Nm></${if (credit) "Dbtr" else "Cdtr"}></RltdPties>" +
            "<RmtInf><Ustrd>$text</Ustrd><Strd><CdtrRefInf><Ref>$ref</Ref></CdtrRefInf></Strd></RmtInf></TxDtls></NtryDtls></Ntry>"

    /** A camt.053 statement of the company's account, as the bank sends it. */
    private fun camt(vararg entries: String, closing: String = "1250.40") =
        """<?xml version="1.0" encoding="UTF-8"?><Document xmlns="urn:iso:std:iso:20022:tech:xsd:camt.053.001.02"><BkToCstmrStmt><Stmt>""" +
            "<FrToDt><FrDtTm>2025-03-01T00:00:00</FrDtTm><ToDtTm>2025-03-31T23:59:59</ToDtTm></FrToDt>" +
            "<Acct><Id><IBAN>SI56191000000123438</IBAN></Id></Acct>" +
            "<Bal><Tp><CdOrPrtry><Cd>CLBD</Cd></CdOrPrtry></Tp><Amt Ccy=\"EUR\">$closing</Amt><CdtDbtInd>CRDT</CdtDbtInd></Bal>" +
            entries.joinToString("") + "</Stmt></BkToCstmrStmt></Document>"

    private fun seed(xml: String, name: String = "marec.xml", period: String = "monthly") =
        synchronized(portal.state) { company.bank.import(portal.state, xml, name, period, "upload").first }

    /**
     * Adds an issued, unpaid invoice to the company and returns the same JSONObject, so a test can
     * later read the paidCents that reconciliation wrote into it.
     */
    private fun issuedInvoice(id: Long, number: String, gross: Long) = JSONObject().put("id", id).put("status", "issued")
        .put("number", number).put("grossCents", gross).put("paidCents", 0).put("currency", "EUR").also { company.invoices += it }

    /** Waits out the page's running step (the buttons are disabled meanwhile). */
    private fun waitEnabled(text: String) = rule.waitUntil(30_000) { runCatching { rule.onNodeWithText(text).assertIsEnabled() }.isSuccess }

    /**
     * Picks in a ReportSelect dropdown. Its button is disabled while a step of the page runs (a click
     * then opens nothing), so it is opened once enabled; the menu's items are in a popup of their
     * own, clicked once there, and the menu is gone once the button shows the choice.
     */
    private fun choose(current: String, choice: String) {
        // Waits for the button first, because a click on the disabled button would open no menu.
        waitEnabled(current)
        rule.onNodeWithText(current).performClick()
        // hasClickAction selects the menu item rather than a plain text that shows the same words.
        val item = hasText(choice) and hasClickAction()
        rule.waitUntil(30_000) { rule.onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(item).performClick()
        // Once the menu is closed the button shows the choice, so no node with the old text is
        // left.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(current)).fetchSemanticsNodes().isEmpty() }
    }

    /** Opens the statement picker and answers it with this file; a file: URI has no display name, so it is "statement.xml". */
    private fun pick(name: String, bytes: ByteArray) {
        waitEnabled("XML izvleček")
        rule.onNodeWithText("XML izvleček").performClick()
        // Writes the bytes into a folder under the app's cache and answers with a file: URI
        // pointing to it.
        val file = File(File(app.cacheDir, "picked").apply { mkdirs() }, name).apply { writeBytes(bytes) }
        val shadow = shadowOf(rule.activity)
        // Takes the picker request that the click started and answers it as if the user had chosen
        // the file.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets the app read and check the file before the test goes on.
        rule.waitForIdle()
    }

    @Test
    fun showsTheBalancesAndTheLatestTransactions() {
        // The default closing balance of 1250.40 appears as "1.250,40 €". Both entries are
        // unlinked, so two are counted for review.
        seed(camt(entry("122.00", true, "Kupec d.o.o."), entry("18.30", false, "Banka NLB", text = "Provizija")))
        signIn()
        openPage("Banka")
        waitFor("EUR: stanje 1.250,40 €")
        rule.onNodeWithText("Za pregled 2", substring = true).assertExists()
        rule.onNodeWithText("Banka NLB", substring = true).assertExists()
    }

    @Test
    fun filtersByLinkAndGroup() {
        val statement = seed(camt(entry("122.00", true, "Kupec d.o.o."), entry("18.30", false, "Banka NLB"), entry("40.00", false, "Pošta d.o.o.")))
        // The first entry is linked and the second is put in the fees group before sign-in, so the
        // app loads them already in that state.
        statement.entries[0].transaction.reconciliationState = "MATCHED_MANUAL"
        statement.entries[1].transaction.category = "fees"
        signIn()
        openPage("Banka")
        waitFor("Kupec d.o.o.")
        waitEnabled("Nepovezano")
        rule.onNodeWithText("Nepovezano").performClick()
        // The Nepovezano filter hides the linked Kupec entry.
        rule.onNodeWithText("Kupec d.o.o.", substring = true).assertDoesNotExist()
        waitEnabled("Vse skupine")
        rule.onNodeWithText("Vse skupine").performClick()
        rule.onNodeWithText("Bančni stroški").performClick()
        // The Bančni stroški group keeps only the fees entry, so Pošta is hidden and Banka NLB
        // stays.
        rule.onNodeWithText("Pošta d.o.o.", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Banka NLB", substring = true).assertExists()
    }

    @Test
    fun opensATransactionAndSetsItsGroup() {
        val tx = seed(camt(entry("18.30", false, "Banka NLB", text = "Provizija"))).entries[0].transaction
        signIn()
        openPage("Banka")
        click("Banka NLB")
        waitFor("Zapri podrobnosti")
        click("Skupina za pregled")
        rule.onNodeWithText("Bančni stroški").performClick()
        rule.waitUntil(30_000) { synchronized(portal.state) { tx.category } == "fees" }
        waitFor("Nepovezano · Bančni stroški")
    }

    @Test
    fun opensTheAllocatedSupplierInvoiceAndInvoice() {
        val invoice = issuedInvoice(902, "2025-P1-1-1", 12_200)
        // The credit from Kupec is allocated to issued invoice 902, and the debit to Dobavitelj to
        // supplier invoice R-7.
        val (paid, received) = seed(camt(entry("122.00", true, "Kupec d.o.o."), entry("80.00", false, "Dobavitelj d.o.o."))).entries.map { it.transaction }
        paid.allocations += JSONObject().put("targetType", "invoice").put("targetId", 902).put("targetLabel", "Račun 2025-P1-1-1").put("amountCents", 12_200)
        received.allocations += JSONObject().put("targetType", "supplier_invoice").put("targetId", "5d7e9f10-2a3b-4c5d-8e9f-0a1b2c3d4e5f")
            .put("targetLabel", "R-7").put("amountCents", 8_000)
        signIn()
        openPage("Banka")
        click("Dobavitelj d.o.o.")
        // The allocation opens the supplier invoice, and "Nazaj na transakcija" leads back to the
        // open transaction.
        click("Prejeti račun R-7")
        rule.onNodeWithText("Nazaj na transakcijo").performClick()
        waitFor("Zapri podrobnosti")
        click("Kupec d.o.o.")
        // The row's text is built from targetLabel and amountCents: 12_200 cents shows as 122,00
        // €.
        click("Račun 2025-P1-1-1 · 122,00 €")
        rule.waitUntil(30_000) { vm.state.selectedInvoice?.id == invoice.getLong("id") }
    }

    @Test
    fun downloadsAndSharesAnEvidenceFile() {
        val pdf = "%PDF-1.4 potrdilo".toByteArray()
        val tx = seed(camt(entry("80.00", false, "Dobavitelj d.o.o."))).entries[0].transaction
        tx.documents += BankDocument(portal.state.nextId(), "potrdilo.pdf", "application/pdf", pdf)
        signIn()
        openPage("Banka")
        click("Dobavitelj d.o.o.")
        click("Priloga: potrdilo.pdf")
        rule.waitUntil(30_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        // The started activity is a chooser that wraps the share intent; the file's URI is in that
        // intent's stream extra.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("application/pdf", shared.type)
        // The provider serves the cache folder as "cache".
        assertArrayEquals(pdf, File(app.cacheDir, uri.path!!.removePrefix("/cache/")).readBytes())
    }

    @Test
    fun fetchesTheBankMail() {
        company.bank.mailbox += BankMail("Izpisek 10. 3.", mapOf("izpisek.xml" to camt(entry("61.00", true, "Stranka s.p.")).toByteArray()))
        signIn()
        openPage("Banka")
        click("Prevzemi bančno pošto")
        waitFor("brez poštnega strežnika")
        waitFor("Stranka s.p.")
        // The single statement came from the mail, so its source is "mail" and not "upload".
        assertEquals("mail", company.bank.statements.single().source)
    }

    @Test
    fun reconcilesPaymentsWithIssuedInvoices() {
        val exact = issuedInvoice(902, "2025-P1-1-1", 12_200)
        val other = issuedInvoice(903, "2025-P1-1-2", 8_000)
        // This reference names invoice 2025-P1-1-1, and 122.00 equals its 12_200 gross cents, so
        // the payment is linked automatically.
        seed(camt(entry("122.00", true, "Kupec d.o.o.", ref = "SI00 2025-P1-1-1"),
            // A payment naming an invoice with another amount is only a suggestion.
            entry("50.00", true, "Drugi kupec d.o.o.", ref = "SI00 2025-P1-1-2")))
        signIn()
        openPage("Banka")
        click("Samodejno poveži")
        waitFor("Samodejno povezanih: 1 · predlogov za pregled: 1")
        // Only the exact match is paid; the suggested invoice keeps 0 paid cents.
        assertEquals(12_200L to 0L, exact.getLong("paidCents") to other.getLong("paidCents"))
        waitFor("Povezano")
    }

    @Test
    fun picksAStatementAndKeepsTheDraft() {
        signIn()
        openPage("Izpiski")
        // These bytes are not valid UTF-8, so the app rejects the file.
        pick("izpisek.pdf", byteArrayOf(0x25, 0x50, 0x44, 0x46, 0xC3.toByte(), 0x28))
        waitFor("Datoteka ni izpisek XML v UTF-8")
        // After the rejected file there is nothing to confirm.
        rule.onNodeWithText("Potrdi neagregirane vrstice").assertIsNotEnabled()
        pick("marec.xml", camt(entry("122.00", true, "Kupec d.o.o.")).toByteArray())
        waitFor("statement.xml")
        // Back on the hub and in again: the draft brings the picked file back.
        rule.onNodeWithContentDescription("Nazaj na Več").performClick()
        openPage("Izpiski")
        waitFor("statement.xml")
        // The restored draft can be confirmed again.
        waitEnabled("Potrdi neagregirane vrstice")
    }

    @Test
    fun importsAStatement() {
        // An earlier statement is already listed, so scrolling to it shows that the list has
        // loaded before the pick.
        seed(camt(entry("10.00", true, "Prej"), closing = "10.00"), name = "februar.xml")
        signIn()
        openPage("Izpiski")
        scrollTo("februar.xml")
        pick("teden.xml", camt(entry("122.00", true, "Kupec d.o.o."), entry("18.30", false, "Banka NLB")).toByteArray())
        waitEnabled("Potrdi neagregirane vrstice")
        // The statement's period is changed from daily to weekly before the lines are confirmed.
        choose("Dnevni", "Tedenski")
        waitEnabled("Potrdi neagregirane vrstice")
        rule.onNodeWithText("Potrdi neagregirane vrstice").performClick()
        waitFor("kot tedenski izpisek")
        waitEnabled("Uvozi izpisek")
        rule.onNodeWithText("Uvozi izpisek").performClick()
        waitFor("postavke: 2")
        val imported = company.bank.statements.last()
        // The file name comes from the file: URI (statement.xml), and the period from the dropdown
        // choice.
        assertEquals("statement.xml" to "weekly", imported.filename to imported.periodKind)
        scrollTo("Tedenski · postavke: 2")
    }

    @Test
    fun pagesAStatementAndOpensALinesTransaction() {
        // Fifty-one lines, Kupec 1 to Kupec 51. Kupec 50 closes the first page, so the second page
        // holds only Kupec 51.
        val statement = seed(camt(*(1..STATEMENT_LINES).map { entry("1.00", true, "Kupec $it") }.toTypedArray()))
        signIn()
        openPage("Izpiski")
        click("marec.xml")
        scrollTo("Kupec 50")
        click("Naslednja stran")
        scrollTo("Kupec 51")
        // The second page holds only what follows the first page's last line.
        rule.onNodeWithText("Kupec 50", substring = true).assertDoesNotExist()
        // No page follows the second.
        rule.onNodeWithText("Naslednja stran").assertIsNotEnabled()
        click("Bančna transakcija")
        // The only line on the second page is the last entry, so its transaction opens.
        waitFor("Transakcija #${statement.entries.last().transaction.id}")
        // Its reconciliation state in the words Banka shows.
        rule.onNodeWithText("Transakcija #", substring = true).assertTextContains("· Nepovezano", substring = true)
    }

    @Test
    fun resolvesAnUncertainImportByItsRawHash() {
        val xml = camt(entry("122.00", true, "Kupec d.o.o."))
        signIn()
        // The app sent the import and stopped before the reply: the attempt is pending, the portal has the statement.
        val session = vm.state.session!!
        vm.api.intake.reserve(session, vm.api.market.countryCode, "statement", IntakeContract.statement(xml, "april.xml", "monthly"))
        seed(xml, name = "april.xml")
        openPage("Izpiski")
        waitFor("Prejšnji uvoz čaka na preverjanje")
        // While an attempt is pending, no new statement can be picked.
        rule.onNodeWithText("XML izvleček").assertDoesNotExist()
        click("Preveri stanje")
        waitFor("Uvoz je potrjen.")
        waitFor("Vir: upload · postavke: 1")
        // Once the import is confirmed, the pending attempt is cleared and the picker comes back.
        assertNull(vm.api.pendingIntake(session, "statement"))
        rule.onNodeWithText("XML izvleček").assertExists()
    }

    @Test
    fun switchesBackToItsCompanyAndRelists() {
        signIn()
        openPage("Izpiski")
        waitEnabled("Osveži izpiske")
        // Meanwhile the portal session went over to the other company, and a statement arrived.
        synchronized(portal.state) { portal.state.sessions.values.single().companyId = portal.state.companies[1].id }
        // The getter still names the first company, so the new statement belongs to the company
        // the app chose.
        seed(camt(entry("10.00", true, "Prej"), closing = "10.00"), name = "februar.xml")
        click("Osveži izpiske")
        click("Preklopi organizacijo")
        scrollTo("februar.xml")
        // Switching back moves the portal session to the first company again.
        synchronized(portal.state) { assertEquals(company.id, portal.state.sessions.values.single().companyId) }
    }

    private fun signedInApi(): Pair<DirApi, Session> {
        val api = DirApi(app)
        // Signs in through the API without the UI and binds the session's own organization, as the
        // app does after sign-in.
        val session = runBlocking { api.login(PortalState.SEED_EMAIL, PortalState.SEED_PASSWORD) }.also { api.bindCompany(it.org.id) }
        return api to session
    }

    @Test
    fun statementFileMustBeUtf8AndAtMostEightMiB() {
        val (api, session) = signedInApi()
        // Receives the decoded text of an accepted file; a rejected file leaves it as it was.
        val content = androidx.compose.runtime.mutableStateOf<String?>(null)
        fun import(bytes: ByteArray) {
            val file = File(app.cacheDir, "izpisek.xml").apply { writeBytes(bytes) }
            runBlocking {
                StatementImport(api, session, app, Uri.fromFile(file), androidx.compose.runtime.mutableStateOf("daily"),
                    androidx.compose.runtime.mutableStateOf(""), content)()
            }
        }
        // 8 MiB, which is 8,388,608 bytes.
        val limit = 8 * 1024 * 1024
        import(ByteArray(limit) { 'a'.code.toByte() })
        // Each ASCII byte decodes to one char, so the text has exactly as many chars as the file
        // has bytes.
        assertEquals(limit, content.value!!.length)
        // A single byte over the limit is refused.
        assertThrows(IllegalArgumentException::class.java) { import(ByteArray(limit + 1) { 'a'.code.toByte() }) }
        // Invalid UTF-8 raises an error and is not replaced with substitute characters.
        assertThrows(java.nio.charset.CharacterCodingException::class.java) { import(byteArrayOf(0x3C, 0xE9.toByte(), 0x3E)) }
        // Neither rejected file overwrote the stored draft, which still holds the accepted 8 MiB
        // text.
        assertEquals(limit, api.intakeDraft(session, "statement")!!.getString("content").length)
    }

    @Test
    fun recoveryMatchesTheRawBytesAndThePeriod() {
        val xml = camt(entry("122.00", true, "Kupec d.o.o."))
        val stored = seed(xml)
        val (api, session) = signedInApi()
        // Reserves an attempt with this content and period, asks the portal what became of it,
        // then completes any attempt still pending, so that the next call starts without one.
        fun recover(content: String, period: String): JSONObject {
            api.intake.reserve(session, api.market.countryCode, "statement", IntakeContract.statement(content, "marec.xml", period))
            return runBlocking { api.recoverIntake(session, true) }.also {
                api.pendingIntake(session, "statement")?.let { pending -> api.intake.complete(session, api.market.countryCode, "statement", pending) }
            }
        }
        // Other bytes of the same statement (a line break added) are another file.
        assertEquals("not_in_recent_page", recover("$xml\n", "monthly").getString("state"))
        // The same bytes with another period than the stored monthly one are a conflict, not a
        // match.
        assertEquals("conflict", recover(xml, "weekly").getString("state"))
        val committed = recover(xml, "monthly")
        // Same bytes and same period: the attempt resolves to the statement that seed stored.
        assertEquals("committed" to stored.id, committed.getString("state") to committed.getLong("statementId"))
    }

    @Test
    fun statementPagesFollowAfterId() {
        val statement = seed(camt(*(1..STATEMENT_LINES).map { entry("1.00", true, "Kupec $it") }.toTypedArray()))
        val (api, session) = signedInApi()
        // The first page is asked for without afterId; later pages pass the previous page's
        // nextAfterId.
        fun page(afterId: Long?) = runBlocking {
            api.intakeRead(session, true, "statementDetail", JSONObject().put("statementId", statement.id).apply { afterId?.let { put("afterId", it) } })
        }
        val first = page(null)
        val second = page(first.getLong("nextAfterId"))
        val seen = (first.getJSONArray("items").objects() + second.getJSONArray("items").objects()).map { it.getLong("id") }
        // Together the two pages return every entry once, in the order of the statement.
        assertEquals(statement.entries.map { it.id }, seen)
        // A null nextAfterId marks the last page.
        assertEquals(true, second.isNull("nextAfterId"))
    }

    private companion object {
        /**
         * One line more than the first page holds, so a second page exists with a single line.
         */
        const val STATEMENT_LINES = 51
    }
}
