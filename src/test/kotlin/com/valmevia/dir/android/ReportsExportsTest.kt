/*
 * Poročila and Izvozi through MainActivity against the portal stand-in: the report
 * (options, run, refresh, sort, drill-down, open the invoice, CSV save and share) and the exports
 * (formats, filters, download and save, share, the payment-link report built on the phone).
 */
package com.valmevia.dir.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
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

/**
 * Drives the report and export pages of MainActivity end to end. Each test seeds invoices into the
 * portal's company state, signs in, opens the page and checks what appears on screen, which
 * activity the app starts, or what bytes it writes. Saves are checked by answering the app's
 * ACTION_CREATE_DOCUMENT request with an output stream registered on Robolectric's content
 * resolver. Shares are checked by following the chooser's stream URI to a file in the cache
 * folder. The tall screen qualifier gives the lists room to lay out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ReportsExportsTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    /**
     * portal and rule are read once when the test instance is built, while company, app and vm are
     * getters read at each use.
     */
    private val portal = appUnderTest.portal
    private val company get() = appUnderTest.company
    private val app get() = appUnderTest.app
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm
    /**
     * Fixed once per test, so the seeded invoice dates and the expected CSV dates agree.
     */
    private val today = LocalDate.now()

    private fun waitFor(text: String) = appUnderTest.waitFor(text)

    /** An issued invoice of this month in the stand-in, paid in full when [paidOn] is set. */
    private fun invoice(number: String, partnerId: Long, name: String, net: Long, paidOn: String? = null, date: LocalDate = today) =
        JSONObject().put("id", portal.state.nextId()).put("status", "issued").put("docType", "invoice").put("number", number)
            .put("issueDate", date.toString()).put("serviceDate", date.toString()).put("premiseId", "P1").put("deviceId", "1")
            .put("partnerId", partnerId).put("recipientName", name).put("currency", "EUR")
            .put("netCents", net).put("vatCents", net * 22 / 100).put("grossCents", net * 122 / 100)
            .put("paidCents", if (paidOn != null) net * 122 / 100 else 0)
            .put("payments", JSONArray().apply {
                // Amounts are integer cents with truncating division. Net 10_000 gives VAT 2_200
                // and gross 12_200; net 700 gives 154 and 854. A payment entry exists only for a
                // paid invoice and covers the full gross.
                if (paidOn != null) put(JSONObject().put("paidOn", paidOn).put("amountCents", net * 122 / 100).put("method", "transfer"))
            })
            .also { synchronized(portal.state) { company.invoices += it } }

    private fun signIn() = appUnderTest.signIn()

    private fun openPage(label: String) = appUnderTest.openPage(label)

    private fun scrollTo(text: String) = rule.waitUntil(30_000) {
        // performScrollToNode throws until a matching node exists in the single scrollable
        // container. runCatching turns that failure into false, so waitUntil keeps polling for up
        // to 30 seconds.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun click(text: String) {
        // Scrolling first brings the item into the composition before it is clicked.
        scrollTo(text)
        rule.onNodeWithText(text, substring = true).performClick()
    }

    private fun openReport(vararg invoices: () -> JSONObject) {
        // The invoices are seeded before sign-in so that the report's first load includes them.
        invoices.forEach { it() }
        signIn()
        openPage("Poročila")
        // The heading's row count must equal the number of seeded invoices.
        waitFor("Dokumenti · ${invoices.size} vrstic")
    }

    /** The next activity the app started, once it has started one. */
    private fun startedActivity(): Intent {
        // peekNextStartedActivity only looks; nextStartedActivity then removes the intent, so each
        // call returns the next activity started.
        rule.waitUntil(30_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        return shadowOf(rule.activity).nextStartedActivity
    }

    /** Answers the app's save dialog with a document of the system's and returns what the app wrote there. */
    private fun saveAs(name: String): ByteArrayOutputStream {
        val create = startedActivity()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        // A documents-provider URI built from the given name stands for the file the user picked.
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A$name")
        val target = ByteArrayOutputStream()
        // Whatever the app writes to that URI lands in target.
        shadowOf(rule.activity.contentResolver).registerOutputStream(picked, target)
        // Delivers the dialog's result as if the user had confirmed the picked document.
        shadowOf(rule.activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(picked))
        // Returns once the app has written at least one byte.
        rule.waitUntil(30_000) { target.size() > 0 }
        return target
    }

    /** The file a share chooser hands on (the provider serves the cache folder as "cache"). */
    private fun sharedFile(): File {
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        val shared = startedActivity().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // A stream path "/cache/x.csv" maps to x.csv under cacheDir.
        return File(app.cacheDir, uri.path!!.removePrefix("/cache/"))
    }

    @Test
    fun runsTheReportOfThisMonthAndRefreshesIt() {
        // Two invoices of this month, with nets of 10_000 and 5_000 cents.
        openReport({ invoice("P1-1-1", 501, "Kupec A", 10_000) }, { invoice("P1-1-2", 502, "Kupec B", 5_000) })
        // Totals in integer cents, shown as euros; last month's document is left out.
        invoice("P1-1-0", 501, "Kupec A", 700, date = today.withDayOfMonth(1).minusDays(1))
        // Net 15_000 cents, VAT 3_300 and gross 18_300 are shown as 150,00 €, 33,00 € and 183,00
        // €.
        waitFor("Osnova: 150,00 €; DDV: 33,00 €; Skupaj: 183,00 €")
        // Added after the report loaded, so it appears only once the report is refreshed.
        invoice("P1-1-3", 502, "Kupec B", 1_000)
        // The refresh button beside the page's heading (the last of the buttons beside a "Poročila").
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Poročila")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))
            .onLast().performClick()
        waitFor("Dokumenti · 3 vrstic")
        // 18_300 + 1_220 = 19_520 cents; the 854 cents of last month's P1-1-0 are not counted.
        waitFor("Skupaj: 195,20 €")
    }

    @Test
    fun sortsTheRowsByAColumn() {
        // The names differ in case, and their nets rank in the opposite order to their names.
        openReport({ invoice("P1-1-1", 501, "Zeleni d.o.o.", 500) }, { invoice("P1-1-2", 502, "ankaran s.p.", 9_000) })
        // The sort control is the first clickable node beside the "Razvrsti" label; it opens a
        // popup that lists the columns.
        val sort = rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Razvrsti"))).onFirst()
        sort.performClick()
        rule.onNode(hasText("Osnova") and hasAnyAncestor(isPopup())).performClick()
        fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        // Sorting by Osnova puts the 500-cent row above the 9_000-cent row.
        assertTrue(top("Zeleni d.o.o.") < top("ankaran s.p."))
        sort.performClick()
        rule.onNode(hasText("Stranka") and hasAnyAncestor(isPopup())).performClick()
        // Text sorts without regard to case.
        assertTrue(top("ankaran s.p.") < top("Zeleni d.o.o."))
    }

    @Test
    fun drillsIntoAPartnersDocumentsAndOpensAnInvoice() {
        // Captures the first invoice's JSON from inside its builder, so its id can be checked
        // later.
        lateinit var wanted: JSONObject
        openReport({ invoice("P1-1-1", 501, "Kupec A", 10_000).also { wanted = it } }, { invoice("P1-1-2", 502, "Kupec B", 5_000) },
            { invoice("P1-1-3", 501, "Kupec A", 2_000) })
        // A tap shows the documents of the row's partner, a long press opens the row's invoice.
        click("P1-1-3")
        // P1-1-3 belongs to partner 501, so the drilled list keeps P1-1-1 and P1-1-3.
        waitFor("Dokumenti · 2 vrstic")
        rule.onNodeWithText("Kupec B").assertDoesNotExist()
        rule.onNodeWithText("P1-1-1").performTouchInput { longClick() }
        // The long press selects the invoice in the view model; the test waits for its id there.
        rule.waitUntil(30_000) { vm.state.selectedInvoice?.id == wanted.getLong("id") }
    }

    @Test
    fun savesTheReportAsCsv() {
        // The quotes in the name test CSV escaping.
        openReport({ invoice("P1-1-1", 501, "Kupec \"A\"", 10_000) })
        rule.onNodeWithText("CSV").performClick()
        val csv = saveAs("porocilo.csv").toByteArray().decodeToString()
        // The file starts with a BOM, separates fields with semicolons, quotes every field,
        // doubles inner quotes and ends lines with CRLF. Cents become dotted amounts: 10_000 to
        // 100.00, 2_200 to 22.00, 12_200 to 122.00, unpaid to 0.00.
        assertEquals("\uFEFF\"Datum\";\"Številka\";\"Stranka\";\"Osnova\";\"DDV\";\"Skupaj\";\"Plačano\"\r\n" +
            "\"$today\";\"P1-1-1\";\"Kupec \"\"A\"\"\";\"100.00\";\"22.00\";\"122.00\";\"0.00\"\r\n", csv)
    }

    @Test
    fun sharesTheReport() {
        openReport({ invoice("P1-1-1", 501, "Kupec A", 10_000) })
        // The share button follows the CSV button.
        val buttons = rule.onAllNodes(hasClickAction())
        // Finds the CSV button's position among all clickable nodes by matching semantics ids.
        val csv = buttons.fetchSemanticsNodes().indexOfFirst { node -> rule.onNodeWithText("CSV").fetchSemanticsNode().id == node.id }
        buttons[csv + 1].performClick()
        assertTrue(sharedFile().readText().contains("\"P1-1-1\";\"Kupec A\";\"100.00\""))
    }

    @Test
    fun listsTheExportFormatsWithThePaymentLinks() {
        signIn()
        openPage("Izvozi")
        // Each scrollTo fails by timeout if its label never shows up in the list.
        scrollTo("Knjiga izdanih računov (PDF)")
        scrollTo("Povezave računov in plačil (XML)")
        scrollTo("Prenesi XML")
    }

    @Test
    fun downloadsAFormatForTheChosenPeriodAndFiltersAndSavesIt() {
        // Two invoices in March 2025 and one in April, so the date range can exclude one of them.
        invoice("P1-1-1", 501, "Kupec A", 10_000, date = LocalDate.of(2025, 3, 3))
        invoice("P1-1-2", 502, "Kupec B", 5_000, date = LocalDate.of(2025, 3, 20))
        invoice("P1-1-3", 501, "Kupec A", 2_000, date = LocalDate.of(2025, 4, 2))
        signIn()
        openPage("Izvozi")
        // February has no 30th, so the date must fail validation.
        rule.onNodeWithText("Od").performTextInput("2025-02-30")
        click("Prenesi PDF")
        // The validation message appears, and no save dialog is started.
        waitFor("Datum mora biti LLLL-MM-DD.")
        // The field is found by the text it now holds and then cleared.
        rule.onNodeWithText("2025-02-30").performTextClearance()
        rule.onNodeWithText("Od").performTextInput("2025-03-01")
        rule.onNodeWithText("Do").performTextInput("2025-03-31")
        rule.onNodeWithText("Iskanje").performTextInput("Kupec A")
        rule.onNodeWithText("Tip poročila").performClick()
        // Picks the "Računi" report type from the popup.
        rule.onNode(hasText("Računi") and hasAnyAncestor(isPopup())).performClick()
        click("Prenesi PDF")
        val pdf = saveAs("knjiga.pdf").toByteArray().decodeToString()
        assertTrue(pdf.startsWith("%PDF-"))
        // Only P1-1-1 is both in March and for Kupec A; P1-1-2 is for Kupec B, and P1-1-3 is dated
        // April.
        assertTrue(pdf.contains("P1-1-1") && !pdf.contains("P1-1-2") && !pdf.contains("P1-1-3"))
    }

    @Test
    fun sharesAnExport() {
        invoice("P1-1-1", 501, "Kupec A", 10_000)
        signIn()
        openPage("Izvozi")
        scrollTo("Računi s plačili (XML)")
        // The share button is matched as a sibling of this format's label, since each format row
        // has its own.
        rule.onNode(hasText("Deli dokument") and hasAnySibling(hasText("Računi s plačili (XML)"))).performClick()
        assertTrue(sharedFile().readText().contains("<Stevilka_dokumenta>P1-1-1</Stevilka_dokumenta>"))
    }

    @Test
    fun buildsThePaymentLinkReportOnThePhone() {
        // The leading "=" checks how the CSV writes such a name; this invoice is paid in full on
        // 2025-03-10.
        invoice("P1-1-1", 501, "=Kupec A", 10_000, paidOn = "2025-03-10")
        // Unpaid, so it has no payment and yields no link row.
        invoice("P1-1-2", 502, "Kupec B", 5_000)
        signIn()
        openPage("Izvozi")
        scrollTo("Povezave računov in plačil (CSV)")
        rule.onNode(hasText("Prenesi CSV") and hasAnySibling(hasText("Povezave računov in plačil (CSV)"))).performClick()
        val csv = saveAs("povezave.csv").toByteArray().decodeToString()
        // Only the paid invoice has a row. Its name is written with a leading apostrophe, and its
        // 12_200 cents are shown as 122.00.
        assertEquals("\uFEFF\"Racun\";\"Datum izdaje\";\"Stranka\";\"Datum placila\";\"Znesek\";\"Nacin\";\"Valuta ISO numeric\"\r\n" +
            "\"P1-1-1\";\"$today\";\"'=Kupec A\";\"2025-03-10\";\"122.00\";\"transfer\";\"978\"\r\n", csv)
    }
}
