/*
 * The Računi tab and the invoice editor through MainActivity: each job from a fresh
 * install, in Standalone mode and, where the job differs online, against the portal stand-in.
 */
package com.valmevia.dir.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The fixed 411 × 900 dp screen keeps the layout and the set of composed list items the same from
 * run to run, which the card position checks in browsesSearchesFiltersAndSortsTheInvoices depend
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class InvoicesAppTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    private val company get() = appUnderTest.company
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm
    /**
     * Computed when the test instance is built; due dates and yearly numbers are checked against
     * it.
     */
    private val today = LocalDate.now()
    /**
     * Every use builds an OfflineStore over the application context. Tests use it to write
     * invoices the app then loads, and to read back what the app saved.
     */
    private val store get() = OfflineStore(ApplicationProvider.getApplicationContext())

    /**
     * Matches text as a substring anywhere in the merged tree for up to 30 seconds. On timeout, it
     * fails with every text then on screen, so a failure shows what was there instead.
     */
    private fun waitFor(text: String) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; shown: ${shown()}", e)
    }

    /**
     * An empty substring matches every node that has text, so this lists the texts of all unmerged
     * nodes.
     */
    private fun shown() = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }

    /** Waits, running the main thread's tasks meanwhile, until [value] gives something. */
    private fun <T> awaitValue(what: String, value: () -> T?): T {
        // Tries 150 times, about 15 seconds of sleeping plus idle time. waitForIdle lets the main
        // thread's queued work run between tries, so the app can get on to the value awaited.
        repeat(150) {
            rule.waitForIdle()
            value()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("$what: nothing; shown: ${shown()}")
    }

    /** The activity the app started next, e.g. a PDF viewer or a chooser. */
    private fun startedActivity(): Intent = shadowOf(rule.activity.application).let { shadow ->
        awaitValue("started activity") { shadow.peekNextStartedActivity() }.also { shadow.nextStartedActivity }
    }

    /**
     * The opposite of waitFor: waits up to 30 seconds until no node shows the text, even as a
     * substring.
     */
    private fun waitUntilGone(text: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun field(text: String) = appUnderTest.field(text)

    private fun type(label: String, text: String) = field(label).run { performTextClearance(); performTextInput(text) }

    /**
     * Chooses the standalone mode and waits for the invoice list and for the first load to finish
     * before opening Računi.
     */
    private fun standalone() {
        rule.onNodeWithText("Samostojno").performClick()
        waitFor("Izdani")
        // The start's own load must not publish its older read over a later refresh.
        rule.waitUntil(30_000) { !vm.state.loading }
        rule.onNodeWithText("Računi").performClick()
    }

    private fun signIn() {
        appUnderTest.signIn()
        rule.onNodeWithText("Računi").performClick()
    }

    private fun newInvoice() {
        rule.onAllNodesWithText("Nov račun", useUnmergedTree = true).onFirst().performClick()
        waitFor("Osnutek računa")
    }

    /** A draft with one line of 30,00 € for Kavarna Čebela, saved. */
    private fun savedDraft() {
        newInvoice()
        type("Naziv", "Kavarna Čebela")
        type("Opis", "Svetovanje")
        type("Cena €", "30")
        rule.onNodeWithText("Shrani").performClick()
        waitFor("Osnutek je shranjen.")
        waitUntilGone("Osnutek je shranjen.")
    }

    /**
     * Previews the draft, waits for the first rendered page, presses the given issue button, and
     * then waits until the selected invoice is no longer a draft.
     */
    private fun issue(button: String) {
        rule.onNodeWithText("Predogled").performClick()
        waitFor("Predogled · še ni izdano")
        // The preview shows the rendered pages, not an error.
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("Stran 1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(button).performClick()
        rule.waitUntil(30_000) { vm.state.selectedInvoice?.isDraft == false }
    }

    /**
     * Adds an invoice on P1 / 1 dated today to the company and returns it. Its totals of 10000 +
     * 2200 = 12200 cents are set directly, whatever lines it has.
     */
    private fun portalInvoice(number: String, status: String, vararg lines: JSONObject) = JSONObject()
        .put("id", portal.state.nextId()).put("number", number).put("status", status).put("issueDate", today.toString())
        .put("recipientName", "Kupec d.o.o.").put("premiseId", "P1").put("deviceId", "1").put("lines", JSONArray(lines.toList()))
        .put("grossCents", 12_200).put("netCents", 10_000).put("vatCents", 2_200).also { company.invoices += it }

    /**
     * A line of quantity 1 at 10000 unit cents and 2200 basis points VAT, with no total fields.
     */
    private fun line(description: String) = JSONObject().put("description", description).put("quantity", "1")
        .put("unitCents", 10_000).put("vatBps", 2200)

    @Test
    fun browsesSearchesFiltersAndSortsTheInvoices() {
        standalone()
        // Builds three invoices straight in the store: one issued and due three days ago, one
        // issued and paid in full, and a draft due in eight days. vm.refresh then makes the list
        // load them.
        val seller = InvoiceSettings(sellerName = "Moje podjetje")
        fun draft(name: String, due: LocalDate) = store.saveInvoice(Invoice(recipientName = name, dueDate = due.toString(),
            lines = listOf(InvoiceLine(description = "Storitev", unitCents = 10_000))))
        store.issueInvoice(draft("Kavarna Čebela", today.minusDays(3)).id, seller)
        val paid = store.issueInvoice(draft("Pekarna Hlebček", today.plusDays(8)).id, seller)
        store.addPayment(paid.id, paid.grossCents, today.toString(), "cash", "")
        draft("Mizarstvo Hrast", today.plusDays(8))
        vm.refresh()
        waitFor("Mizarstvo Hrast")
        // A lower-case search without the háček still finds Čebela, and it hides the other
        // invoices.
        type("Iskanje", "cebela")
        rule.onNodeWithText("Pekarna Hlebček").assertDoesNotExist()
        field("Kavarna Čebela").assertExists()
        // A search that finds nothing offers to clear it.
        type("Iskanje", "zzz")
        waitFor("Ni zadetkov")
        rule.onNodeWithText("Počisti iskanje in filtre").performClick()
        waitFor("Pekarna Hlebček")
        // The filter chips sit in a scrollable row, found as the scrollable node with a child
        // showing a Vsi count. Each chip's label carries the number of invoices it matches.
        val chips = rule.onNode(hasScrollAction() and hasAnyChild(hasText("Vsi (", substring = true)))
        chips.performScrollToNode(hasText("Plačani (1)"))
        rule.onNodeWithText("Plačani (1)").performClick()
        rule.onNodeWithText("Kavarna Čebela").assertDoesNotExist()
        field("Pekarna Hlebček").assertExists()
        field("Iskanje")
        chips.performScrollToNode(hasText("Vsi (3)"))
        rule.onNodeWithText("Vsi (3)").performClick()
        // The first two cards: the newest first, then the earliest open amount first.
        fun top(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(2)
        assertTrue(top("Mizarstvo Hrast") < top("Pekarna Hlebček"))
        field("Najnovejši").performClick()
        rule.onNodeWithText("Po zapadlosti").performClick()
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(2)
        // With Po zapadlosti, the invoice due three days ago comes before the draft due in eight
        // days.
        assertTrue(top("Kavarna Čebela") < top("Mizarstvo Hrast"))
    }

    @Test
    fun opensAnInvoice() {
        standalone()
        savedDraft()
        rule.onNodeWithContentDescription("Nazaj na seznam").performClick()
        field("Kavarna Čebela").performClick()
        waitFor("Osnutek računa")
        // Reopening from the list loads the saved line back into the editor.
        assertEquals("Svetovanje", vm.state.selectedInvoice!!.lines.single().description)
    }

    @Test
    fun opensAnInvoiceFromThePortal() {
        // The invoice is on the portal before sign-in, so the first load after sign-in shows it.
        portalInvoice("P1-1-7", "issued", line("Najem dvorane"))
        signIn()
        waitFor("Kupec d.o.o.")
        field("P1-1-7").performClick()
        waitFor("Račun P1-1-7")
        field("Najem dvorane").assertExists()
    }

    @Test
    fun startsANewDraft() {
        standalone()
        newInvoice()
        // A new draft is due eight days after today and starts with one line.
        field("Zapadlost").assert(hasText(today.plusDays(8).toString()))
        assertEquals(1, vm.state.selectedInvoice!!.lines.size)
    }

    @Test
    fun savesADraftAfterTheMistakesAreShown() {
        standalone()
        newInvoice()
        // The save checks come in turn. A missing recipient is reported first; once the name is
        // given, an empty price is reported.
        type("Opis", "Svetovanje")
        type("Cena €", "30")
        rule.onNodeWithText("Shrani").performClick()
        waitFor("Prejemnik je obvezen.")
        type("Naziv", "Kavarna Čebela")
        type("Cena €", "")
        rule.onNodeWithText("Shrani").performClick()
        waitFor("Cena mora biti veljavno število")
        type("Cena €", "30,5")
        rule.onNodeWithText("Shrani").performClick()
        waitFor("Osnutek je shranjen.")
        // 30,5 is read with a decimal comma as 3050 cents.
        assertEquals(3050L, store.invoices().single().grossCents)
    }

    @Test
    fun keepsADiscountTypedIntoTheClearedField() {
        standalone()
        newInvoice()
        // type clears the discount field before typing, so 5 % of 100,00 leaves a base of 95,00.
        type("Cena €", "100")
        type("Popust %", "5")
        waitFor("Osnova 95,00")
    }

    @Test
    fun editsAndSavesADraftOnThePortal() {
        // Puts partner 901 and price-list item 902 on the portal, and the editor then picks both
        // from its lists.
        company.partners += JSONObject().put("id", 901).put("name", "Kupec d.o.o.").put("address", "Tržaška 5")
            .put("postal", "1000").put("city", "Ljubljana").put("taxNo", "11111111").put("email", "kupec@primer.si")
        company.items += JSONObject().put("id", 902).put("name", "Najem dvorane").put("unit", "dan")
            .put("unitCents", 10_000).put("vatBps", 2200).put("active", true)
        signIn()
        newInvoice()
        // Saving the empty draft on the portal is refused for the line's missing description.
        rule.onNodeWithText("Shrani").performClick()
        waitFor("Vnesite opis postavke.")
        rule.onNodeWithText("Izberi stranko iz imenika").performClick()
        rule.onNodeWithText("Kupec d.o.o. · Ljubljana").performClick()
        type("Izdaja", "2026-03-02")
        field("Slovenščina").performClick()
        rule.onNodeWithText("English").performClick()
        field("Iz cenika").performClick()
        rule.onNodeWithText("Najem dvorane", substring = true).performClick()
        type("Količina (npr. 17/30)", "17/30")
        // 17/30 × 100,00 € = 56,67 €, VAT 12,47 €.
        waitFor("69,14")
        field("Že plačano")
        // Assumes the paid switch is the only toggleable node on the screen.
        rule.onNode(isToggleable()).performClick()
        type("Opomba", "Hvala za zaupanje.")
        rule.onNodeWithText("Shrani").performClick()
        waitFor("Osnutek je shranjen.")
        val saved = company.invoices.single()
        assertEquals(listOf("Kupec d.o.o.", "en", "2026-03-02", "Hvala za zaupanje.", "P1"),
            listOf("recipientName", "locale", "issueDate", "note", "premiseId").map(saved::optString))
        // 5667 net cents plus 1247 VAT cents gives the 6914 gross the portal stored, along with
        // partner 901.
        assertEquals(listOf(901L, 6914L), listOf(saved.optLong("partnerId"), saved.optLong("grossCents")))
        // The portal keeps the quantity as typed, next to the totals worked out from it.
        assertEquals("17/30", saved.getJSONArray("lines").getJSONObject(0).optString("quantityExpression"))
    }

    @Test
    fun deletesADraft() {
        standalone()
        savedDraft()
        field("Izbriši osnutek").performClick()
        waitFor("Osnutek je izbrisan.")
        assertTrue(store.invoices().isEmpty())
    }

    @Test
    fun deletesADraftOnThePortal() {
        // A draft has no number yet, so it is found by its recipient.
        portalInvoice("", "draft", line("Najem dvorane"))
        signIn()
        waitFor("Kupec d.o.o.")
        field("Kupec d.o.o.").performClick()
        waitFor("Osnutek računa")
        field("Izbriši osnutek").performClick()
        waitFor("Osnutek je izbrisan.")
        // Deleting on the portal removes the draft from the company itself.
        assertTrue(company.invoices.isEmpty())
    }

    @Test
    fun issuesWithTheYearlyLocalNumber() {
        standalone()
        savedDraft()
        issue("Izdaj")
        // Standalone numbering is the year followed by a five-digit count, and the first invoice
        // of the year is 00001.
        waitFor("Izdano · ${today.year}-00001")
        assertEquals("${today.year}-00001", store.invoices().single().number)
    }

    @Test
    fun issuesOnThePortalWithTheFursFields() {
        signIn()
        savedDraft()
        issue("Izdaj / FURS")
        // On the portal, the number is premise, device and count, so the first invoice on P1 / 1
        // is P1-1-1. It is stored as confirmed with a 32-character zoi.
        waitFor("Izdano · P1-1-1")
        val issued = company.invoices.single()
        assertEquals(listOf("P1-1-1", "confirmed"), listOf(issued.optString("number"), issued.optString("fiscalState")))
        assertEquals(32, issued.optString("zoi").length)
        rule.onNodeWithText("Končano").performClick()
        // After Končano, the invoice shows the eor value the portal stored.
        field("EOR ${issued.optString("eor")}").assertExists()
    }

    @Test
    fun choosesThePhonesDefaultPremiseAndDevice() {
        // Gives the company a second premise and device, so the menu has more than P1 / 1 to
        // choose from.
        company.otherDevices += "P2" to "3"
        signIn()
        newInvoice()
        field("P1 / 1").performClick()
        rule.onNodeWithText("P2 / 3").performClick()
        rule.onNodeWithText("Privzeto na tem telefonu").performClick()
        rule.waitForIdle()
        // The choice marked as this phone's default becomes the view model's preferred premise and
        // device.
        assertEquals(PremiseDevice("P2", "3", 0, true), vm.state.preferredPremiseDevice)
    }

    @Test
    fun opensSendsAndSavesThePdf() {
        standalone()
        savedDraft()
        issue("Izdaj")
        rule.onNodeWithText("Končano").performClick()
        val shadow = shadowOf(rule.activity)
        field("Odpri PDF").performClick()
        val view = startedActivity()
        // The PDF is opened for viewing through the app's FileProvider authority.
        assertEquals(Intent.ACTION_VIEW to "com.valmevia.dir.android.fileprovider", view.action to view.data!!.authority)
        rule.onNodeWithText("Pošlji PDF").performClick()
        // Sending goes through a chooser, and the actual send intent travels in the chooser's
        // EXTRA_INTENT, with the invoice number as its subject.
        val send = startedActivity().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "Račun ${today.year}-00001", send.action to send.getStringExtra(Intent.EXTRA_SUBJECT))
        rule.onNodeWithText("Shrani PDF").performClick()
        // The save dialog starts once the PDF is prepared; until then the latest activity started
        // for a result is the chooser above, whose result would go nowhere.
        val create = awaitValue("save as") {
            shadow.peekNextStartedActivityForResult()?.intent?.takeIf { it.action == Intent.ACTION_CREATE_DOCUMENT }
        }
        // The file the person picked in the system's save dialog.
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ARacun.pdf")
        val target = ByteArrayOutputStream()
        // Writes through the content resolver to the picked Uri land in target.
        shadowOf(rule.activity.contentResolver).registerOutputStream(picked, target)
        shadow.receiveResult(create, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("PDF je shranjen.", awaitValue("toast") { ShadowToast.getTextOfLatestToast() })
        // The saved bytes must equal the PDF already cached for viewing, and start as a PDF.
        val pdf = File(rule.activity.cacheDir, view.data!!.path!!.removePrefix("/cache/")).readBytes()
        val saved = target.toByteArray().decodeToString()
        assertTrue(saved.startsWith("%PDF-") && saved == pdf.decodeToString())
    }

    @Test
    fun changesTheLanguageOfAnIssuedInvoicesPdf() {
        portalInvoice("P1-1-7", "issued", line("Najem dvorane"))
        signIn()
        waitFor("Kupec d.o.o.")
        field("P1-1-7").performClick()
        waitFor("Račun P1-1-7")
        // The language is changed on an issued invoice, and only its PDF is expected to follow.
        field("Slovenščina").performClick()
        rule.onNodeWithText("English").performClick()
        field("Odpri PDF").performClick()
        // The shared content URI names the file in the app's cache.
        val pdf = File(rule.activity.cacheDir, startedActivity().data!!.path!!.removePrefix("/cache/")).readText()
        // The title is drawn with the PDF Tj text operator in English.
        assertTrue(pdf.startsWith("%PDF-") && "(Invoice P1-1-7) Tj" in pdf)
        // The line is stored with unitCents only.
        assertTrue("x 100) Tj" in pdf)
    }
}
