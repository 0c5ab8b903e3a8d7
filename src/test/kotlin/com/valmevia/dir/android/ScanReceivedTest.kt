/*
 * Račun s fotografije and Prejeti računi through MainActivity against the portal
 * stand-in: an invoice photo is read (the stand-in reads the QR code printed on the invoice),
 * corrected, imported, and then classified among the received invoices (as a draft, or after a
 * lost reply), its payment details saved, its supplier's rule set and a bank payment linked to it.
 */
package com.valmevia.dir.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valmevia.dir.portal.ExtractionProvider
import com.valmevia.dir.portal.BankTx
import com.valmevia.dir.portal.addReceived
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanReceivedTest {
    /**
     * The block passed to AppUnderTest points the dir.extraction.host property at the portal's
     * host, so reading goes to the same portal whose state the tests inspect. It then deletes
     * noBackupFilesDir, so nothing the app kept there in an earlier test carries over, and puts
     * the company on the 365 plan at level 2.
     */
    @get:Rule
    val appUnderTest = AppUnderTest {
        System.setProperty("dir.extraction.host", portal.host)
        app.noBackupFilesDir.deleteRecursively()
        // dIR 365: received invoices and reading with dIR's key.
        company.plan = "365"
        company.planLabel = "dIR 365"
        company.level = 2
    }
    /**
     * portal and rule are captured once, when the test instance is built; company, app and vm are
     * getters, so each use reads them from appUnderTest again.
     */
    private val portal = appUnderTest.portal
    private val company get() = appUnderTest.company
    private val app get() = appUnderTest.app
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm

    private fun waitFor(text: String) = appUnderTest.waitFor(text)

    private fun signIn() = appUnderTest.signIn()

    private fun openPage(label: String) = appUnderTest.openPage(label)

    /** Picks an invoice photo addressed to this company from the gallery and agrees to its reading. */
    private fun readFromGallery() {
        // Tapping 相册 starts the picker request; answer then replies to it with the photo.
        rule.onNodeWithText("相册").performClick()
        // SI12345679 is the buyer number the first test has to correct to before the import is
        // allowed, so this photo reads as addressed to this company.
        answer(invoicePhoto(buyer = "SI12345679"))
        // The consent prompt only appears once the picked image has reached the app, so the test
        // waits for it before tapping.
        waitFor("Strinjam se")
        rule.onNodeWithText("Strinjam se").performClick()
    }

    /**
     * runCatching turns a failed scroll, when no matching node exists yet, into false, so
     * waitUntil retries for up to 30 s while the page is still loading. The match is on a
     * substring, and the value returned is waitUntil's Unit, not a node.
     */
    private fun scrollTo(text: String) = rule.waitUntil(30_000) {
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /**
     * The last of the matching nodes is taken, and it must be enabled before the click. When a
     * label is shown twice, as Uvozi is once the import asks for confirmation, the later node in
     * the tree is the one clicked.
     */
    private fun click(text: String) {
        scrollTo(text)
        rule.waitUntil(30_000) { runCatching { rule.onAllNodesWithText(text).onLast().assertIsEnabled() }.isSuccess }
        rule.onAllNodesWithText(text).onLast().performClick()
    }

    /** Types into the field labelled [label] once it is shown and enabled. */
    private fun type(label: String, value: String) {
        scrollTo(label)
        // Only a node that accepts text and shows the label qualifies, so the field is found by
        // its label, not by a button with the same words. performTextReplacement then replaces the
        // field's whole content.
        rule.waitUntil(30_000) { runCatching { rule.onNode(hasSetTextAction() and hasText(label)).assertIsEnabled() }.isSuccess }
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    }

    /** Opens the first drop-down showing [current] and picks [choice]. */
    private fun pick(current: String, choice: String) {
        // The first node showing current is the drop-down to open. In
        // opensAndClassifiesAReceivedInvoice both lines start as Nerazvrščeno; after the first
        // pick the first line shows Strošek, so index 0 then finds the second line.
        rule.waitUntil(30_000) { runCatching { rule.onAllNodesWithText(current)[0].assertIsEnabled() }.isSuccess }
        rule.onAllNodesWithText(current)[0].performClick()
        // The menu entries only exist after the click has opened the menu. The last node with
        // choice is clicked, so the menu entry wins over any text already on the page with the
        // same words.
        rule.waitUntil(30_000) { rule.onAllNodesWithText(choice).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(choice).onLast().performClick()
    }

    /** A photographed invoice: its QR code carries the header and lines the stand-in reads. */
    private fun invoicePhoto(buyer: String, number: String = "R-2025-17"): File {
        // The single line has net_cents 1_000 at 2_200 basis points of VAT, that is 22 %. 1_000 +
        // 220 gives 1_220 cents, the 12,20 € that the first test types as the total and then
        // asserts as gross_cents.
        val printed = JSONObject().put("supplier_name", "Papirnica Vrba d.o.o.").put("supplier_tax_id", "SI55667788")
            .put("buyer_tax_id", buyer).put("invoice_number", number).put("issue_date", "2025-03-04").put("due_date", "2025-03-19")
            .put("currency", "EUR").put("lines", JSONArray().put(JSONObject().put("description", "Papir A4").put("quantity", "2")
                .put("unit", "kos").put("net_cents", 1_000).put("vat_rate_basis_points", 2_200)))
        // The JSON text is encoded into a 600 × 600 QR bit matrix.
        val matrix = QRCodeWriter().encode(printed.toString(), BarcodeFormat.QR_CODE, 600, 600)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        // Each module of the matrix becomes one black or white pixel.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        // The file is named after the invoice number, so photos with different numbers do not
        // overwrite each other. It is written to cacheDir, the same place answer copies capture
        // results to.
        return File(app.cacheDir, "racun-$number.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /** Answers the open gallery picker (or camera) request; for the camera, writes the picture where it asked. */
    private fun answer(photo: File) {
        // Waiting for idle first makes sure the tap's startActivityForResult has been recorded
        // before the next pending request is taken.
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // The oldest request started for a result is taken. Its intent action tells a camera
        // capture apart from any other request.
        val request = shadow.nextStartedActivityForResult
        if (request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            // The capture file is in the cache (FileProvider root "cache").
            val target = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The output URI's path starts with /cache/; stripping that prefix gives the file's
            // path inside cacheDir. For example, /cache/x.jpg becomes cacheDir/x.jpg. The
            // capture's result then carries an empty Intent, because the picture is already at
            // that place.
            photo.copyTo(File(app.cacheDir, target.path!!.removePrefix("/cache/")), overwrite = true)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent())
        } else shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waiting for idle again lets the app handle the result before the caller goes on.
        rule.waitForIdle()
    }

    /**
     * This test overrides the class's 1600 dp height with a shorter 891 dp screen.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun photographsReadsCorrectsAndImportsAnInvoice() {
        // The portal drops one import reply, which leads to the unconfirmed import checked further
        // down.
        company.received.dropImportReplies = 1
        signIn()
        openPage("Račun s fotografije")
        waitFor("AI: ključ dIR · pripravljeno")
        // With CAMERA granted, tapping 拍发票 goes straight to the capture request that answer
        // handles.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        // The camera stand-in: the test hands the capture an invoice photo addressed to another company.
        rule.onNodeWithText("拍发票").performClick()
        answer(invoicePhoto(buyer = "SI12345678"))
        waitFor("Strinjam se")
        rule.onNodeWithText("Strinjam se").performClick()
        waitFor("Papirnica Vrba d.o.o.")
        // Reaching this warning shows the app compared the read buyer number with the company's.
        scrollTo("Račun je naslovljen na davčno")
        // The buyer's tax number was misread: corrected from the photo, the import is allowed.
        rule.onNode(hasSetTextAction() and hasText("SI12345678")).performTextReplacement("SI12345679")
        // An amount typed key by key keeps what is typed: the total is typed again as read.
        rule.onNode(hasSetTextAction() and hasText("Skupaj €")).run { performTextClearance(); "12,20".forEach { performTextInput("$it") } }
        // The first Uvozi opens the confirmation, and the second confirms it.
        click("Uvozi")
        waitFor("Uvozi med prejete račune?")
        click("Uvozi")
        // The reply to the import is lost: the phone asks whether it arrived and confirms it once.
        waitFor("Uvoz še ni potrjen.")
        click("Preveri stanje")
        // single() also fails if checking the state had created a second invoice on the portal.
        val candidate = company.received.invoices.single().getJSONObject("candidate")
        assertEquals("SI12345679", candidate.getString("buyer_tax_id"))
        // 1_220 cents is the 12,20 typed above.
        assertEquals(1_220L, candidate.getLong("gross_cents"))
        // The imported invoice opens in Prejeti računi.
        waitFor("Nepreverjen izvirnik s telefona")
    }

    @Test
    fun recoversAReadWhoseReplyWasLost() {
        // The first read's reply is dropped, so the app keeps the read as unconfirmed, and Preberi
        // prejeto then has to bring up its result.
        company.received.dropScanReplies = 1
        signIn()
        openPage("Račun s fotografije")
        waitFor("AI: ključ dIR · pripravljeno")
        readFromGallery()
        waitFor("Prejšnje branje še nima potrjenega izida.")
        click("Preberi prejeto")
        waitFor("Papirnica Vrba d.o.o.")
    }

    @Test
    fun readsWithAPersonalKey() {
        // Only sk-osebni is added to the keys ExtractionProvider accepts, so sk-napacen is
        // refused.
        ExtractionProvider.keys += "sk-osebni"
        signIn()
        openPage("Račun s fotografije")
        // saveKey waits for the status to report the personal key as ready. A key the provider
        // refuses still gets that status; the refusal only shows when a read is attempted.
        fun saveKey(key: String) {
            rule.onNodeWithContentDescription("Nastavitve AI").performClick()
            waitFor("Osebni ključ OpenAI")
            rule.onNodeWithText("Osebni ključ OpenAI").performClick()
            rule.onNode(hasSetTextAction() and hasText("Osebni ključ", substring = true)).performTextReplacement(key)
            rule.onNodeWithText("Shrani ključ").performClick()
            rule.onNodeWithText("Zapri").performClick()
            waitFor("AI: osebni ključ OpenAI · pripravljeno")
        }
        // A key the provider refuses gets its own message.
        saveKey("sk-napacen")
        readFromGallery()
        waitFor("Ponudnik AI ni sprejel osebnega ključa.")
        saveKey("sk-osebni")
        // The photo picked earlier is read again, this time with the accepted key.
        click("Preberi račun")
        waitFor("Papirnica Vrba d.o.o.")
    }

    @Test
    fun correctsAndReReadsWithASupplierTemplate() {
        // An earlier reviewed invoice of the supplier on the phone serves as the template.
        InvoiceScanStore(app).run {
            // add gets two one-byte arrays and returns the record whose id revise then changes.
            val earlier = add(byteArrayOf(1), byteArrayOf(1)).getString("id")
            revise(earlier, JSONObject().put("supplier_name", "Papirnica Vrba d.o.o.").put("supplier_tax_id", "SI55667788"), true, "Pregledano s sliko")
        }
        signIn()
        openPage("Račun s fotografije")
        waitFor("AI: ključ dIR · pripravljeno")
        readFromGallery()
        waitFor("R-2025-17")
        // Read, correction and re-read count as revisions 1, 2 and 3. R-2025-71 is the hand-made
        // change, and R-2025-17 coming back shows that the re-read replaced it.
        rule.onNode(hasSetTextAction() and hasText("R-2025-17")).performTextReplacement("R-2025-71")
        click("Shrani ročno korekcijo")
        click("▸ Več možnosti")
        scrollTo("Ročno popravljeno — čaka na pregled")
        // The template is chosen through the drop-down that currently shows Brez predloge.
        pick("Brez predloge", "Papirnica Vrba d.o.o.")
        click("Ponovi branje")
        // The read is the third revision, the photo's number again; the relay got the template.
        rule.waitUntil(30_000) { InvoiceScanStore(app).records().any { it.getJSONArray("revisions").length() == 3 } }
        waitFor("R-2025-17")
        // The read happens under the lock on portal.state; values.last() is the last template the
        // portal received.
        synchronized(portal.state) { assertEquals("SI55667788", company.received.scanTemplates.values.last()!!.getString("supplier_tax_id")) }
    }

    @Test
    fun exportsReopensAndRemovesAScanOnceItsReadIsChecked() {
        company.received.dropScanReplies = 1
        signIn()
        openPage("Račun s fotografije")
        waitFor("AI: ključ dIR · pripravljeno")
        readFromGallery()
        waitFor("Prejšnje branje še nima potrjenega izida.")
        // Not removable while its read is unconfirmed.
        scrollTo("Odstrani račun")
        // The remove button exists but stays disabled while the read is unconfirmed.
        rule.onNodeWithText("Odstrani račun").assertIsNotEnabled()
        click("Preberi prejeto")
        waitFor("Papirnica Vrba d.o.o.")
        click("▸ Več možnosti")
        click("Izvozi JSON")
        val target = File(app.cacheDir, "izvoz.json")
        // The export asks for a save target, so answer hands back the URI of the not yet existing
        // izvoz.json. The app writes there later, which is why the test waits for a non-empty
        // file.
        answer(target)
        rule.waitUntil(30_000) { target.length() > 0 }
        // storage and the invoice number are joined into one string, so a single assertion checks
        // both.
        assertEquals("phone_only R-2025-17", JSONObject(target.readText()).let { "${it["storage"]} ${it.getJSONObject("data")["invoice_number"]}" })
        // Closed and opened again from the phone's list, then removed.
        click("Počisti")
        // After Počisti the scan is opened again through its entry in the phone's list.
        click("Prebrano – čaka na pregled")
        click("Odstrani račun")
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Odstrani prilogo")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Odstrani prilogo").performClick()
        // The test is done only once the phone's store holds no record at all.
        rule.waitUntil(30_000) { InvoiceScanStore(app).records().isEmpty() }
    }

    /** A read draft from a supplier, one line per net amount (22 % VAT), with the text of its verified original if given. */
    private fun received(supplier: String, number: String, date: String, vararg nets: Long, original: String? = null): JSONObject = synchronized(portal.state) {
        val lines = JSONArray(nets.mapIndexed { i: Int, net: Long ->
            JSONObject().put("description", "Postavka ${i + 1}").put("net_cents", net).put("vat_cents", net * 22 / 100).put("gross_cents", net * 122 / 100)
        })
        // addReceived gets one unclassified entry per line, and a "<number>.pdf" attachment only
        // when an original is given; otherwise the spread array is empty.
        company.addReceived(JSONObject().put("supplier_name", supplier).put("invoice_number", number).put("issue_date", date)
            .put("document_type", "invoice").put("currency", "EUR").put("gross_cents", nets.sum() * 122 / 100).put("lines", lines),
            nets.map { "unclassified" }, *listOfNotNull(original?.let { "$number.pdf" to it.toByteArray() }).toTypedArray()).also { invoice ->
            if (original != null) invoice.put("source_kind", "verified_original")
                .put("source_sha256", invoice.getJSONArray("attachments").getJSONObject(0).getString("sha256")).put("payment_details", JSONObject().put("revision", 0).put("reviewed", false))
        }
    }

    @Test
    fun searchesFiltersAndSortsTheReceivedInvoices() {
        received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000)
        received("Papirnica Vrba d.o.o.", "P-1", "2025-03-05", 2_000)
        received("Les Ribnica d.o.o.", "L-2", "2025-03-09", 3_000)
        signIn()
        openPage("Prejeti računi")
        waitFor("Elektro Vrhnika d.o.o. · E-5")
        // The lower-case papir finds Papirnica, so the search does not depend on case.
        rule.onNode(hasSetTextAction() and hasText("Dobavitelj, naslov", substring = true)).performTextReplacement("papir")
        click("Osveži")
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Elektro Vrhnika", substring = true)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Papirnica Vrba d.o.o. · P-1").assertExists()
        // From 3 March on, oldest first.
        rule.onNode(hasSetTextAction() and hasText("Dobavitelj, naslov", substring = true)).performTextReplacement("")
        click("Filtri in razvrščanje")
        // From 2025-03-03, E-5, dated 2025-03-02, drops out; P-1 (03-05) and L-2 (03-09) remain.
        type("Datum od (prazno je na začetku)", "2025-03-03")
        pick("Najnovejši datum računa", "Najstarejši datum računa")
        waitFor("Najstarejši računi · 25 na prikaz · 2025-03-03 → danes in pozneje")
        click("Osveži")
        // top reads a row's top edge on screen. getOrDefault(false) keeps waiting while a row is
        // not shown yet; P-1 above L-2 means the oldest is shown first.
        val top = { row: String -> rule.onNodeWithText(row).fetchSemanticsNode().boundsInRoot.top }
        rule.waitUntil(30_000) { runCatching { top("Papirnica Vrba d.o.o. · P-1") < top("Les Ribnica d.o.o. · L-2") }.getOrDefault(false) }
        rule.onAllNodes(hasText("Elektro Vrhnika", substring = true)).assertCountEquals(0)
    }

    @Test
    fun opensAndClassifiesAReceivedInvoice() {
        // The invoice has two lines, with nets 10_000 and 2_500, and each line gets its own
        // classification drop-down.
        val invoice = received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000, 2_500)
        signIn()
        openPage("Prejeti računi")
        click("Pregledaj in potrdi")
        waitFor("različica razvrstitve 1")
        repeat(2) { pick("Nerazvrščeno", "Strošek") }
        scrollTo("Brez skupine")
        pick("Brez skupine", "Obratovalni stroški")
        type("Opombe", "Elektrika za marec")
        // Submitting moves the classification from revision 1 to revision 2.
        click("Po novem osnutku zaženi vhod")
        waitFor("različica razvrstitve 2")
        synchronized(portal.state) {
            assertEquals("[\"expense\",\"expense\"]", invoice.getJSONArray("line_classifications").toString())
            assertEquals("operating", invoice.getString("expense_group"))
        }
        waitFor("Elektrika za marec")
    }

    @Test
    fun sharesTheSuppliersOriginal() {
        received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000, original = "Račun E-5")
        signIn()
        openPage("Prejeti računi")
        click("Pregledaj in potrdi")
        click("Izvirnik: E-5.pdf")
        // The share goes out as a chooser. Its EXTRA_INTENT is the send intent, and that intent's
        // EXTRA_STREAM is the URI whose bytes must equal the original's text.
        rule.waitUntil(30_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val file = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("Račun E-5", app.contentResolver.openInputStream(file)!!.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    @Test
    fun pagesTheReceivedInvoices() {
        // For it from 0 to 25, the month is 1 + it / 20 and the day is 10 + it % 20. So it = 0
        // gives 2025-01-10, it = 19 gives 2025-01-29, and it = 25 gives 2025-02-15. With the
        // newest first and 25 rows per page, D-0, the oldest, is the 26th and only appears on the
        // next page.
        repeat(26) { received("Dobavitelj $it", "D-$it", "2025-0${1 + it / 20}-${10 + it % 20}", 100) }
        signIn()
        openPage("Prejeti računi")
        click("Naslednja stran")
        waitFor("Dobavitelj 0 · D-0")
    }

    @Test
    fun switchesBackToItsCompanyAndRefreshes() {
        received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000)
        signIn()
        openPage("Prejeti računi")
        waitFor("Elektro Vrhnika d.o.o. · E-5")
        // Meanwhile the portal session went over to the other company, and a new invoice arrived.
        synchronized(portal.state) { portal.state.sessions.values.single().companyId = portal.state.companies[1].id }
        // P-1 is added to the test's own company, so seeing it later proves that the app switched
        // back before refreshing.
        received("Papirnica Vrba d.o.o.", "P-1", "2025-03-05", 2_000)
        click("Osveži")
        waitFor("Podjetje se je spremenilo.")
        click("Switch company and refresh")
        waitFor("Papirnica Vrba d.o.o. · P-1")
        synchronized(portal.state) { assertEquals(company.id, portal.state.sessions.values.single().companyId) }
    }

    @Test
    fun savesPaymentDetailsReadFromTheOriginal() {
        val invoice = received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000,
            original = "Račun E-5\nIBAN: SI56 1910 0000 0123 438\nSklic: SI00 5-2025\nRok plačila: 2025-04-01")
        signIn()
        openPage("Prejeti računi")
        click("Pregledaj in potrdi")
        click("Preberi plačilne podatke iz izvirnika")
        scrollTo("Predlog iz izvirnika")
        type("Razlog vpisa", "Prepisano z izvirnika")
        // Not yet checked against the original: refused before anything is sent.
        click("Preveri vpis plačila")
        scrollTo("Preglejte preverjeni izvirnik na strežniku.")
        click("Podatke sem preveril na izvirniku")
        // Once the box is ticked, the check goes through, Potrdim vpis commits it, and the
        // revision goes from 0 to 1.
        click("Preveri vpis plačila")
        click("Potrdim vpis")
        scrollTo("Sprememba je potrjena na strežniku.")
        synchronized(portal.state) {
            val details = invoice.getJSONObject("payment_details")
            assertEquals("SI56191000000123438 SI00 5-2025 2025-04-01", details.getJSONObject("details").let { "${it["iban"]} ${it["reference"]} ${it["due_date"]}" })
            assertEquals(1, details.getInt("revision"))
        }
    }

    @Test
    fun savesTheSuppliersRuleAndAppliesItToOlderDrafts() {
        received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000)
        // Both drafts are from the same supplier; only the rule's reach to existing drafts can
        // change E-4.
        val older = received("Elektro Vrhnika d.o.o.", "E-4", "2025-02-02", 5_000)
        signIn()
        openPage("Prejeti računi")
        click("Pregledaj in potrdi")
        type("Razlog vpisa", "Elektrika je obratovalni strošek")
        click("Obratovalni stroški")
        click("Uporabi tudi na obstoječih osnutkih")
        click("Preveri pravilo")
        click("Potrdim vpis")
        scrollTo("Sprememba je potrjena na strežniku.")
        synchronized(portal.state) {
            assertEquals("[\"expense\"] operating", "${older.getJSONArray("line_classifications")} ${older.getString("expense_group")}")
            // Exactly one rule may exist, at revision 1.
            assertEquals(1, company.received.rules.values.single().getInt("revision"))
        }
    }

    @Test
    fun linksAnOutgoingBankPayment() {
        received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000, original = "Račun E-5")
        // 12_200 cents equals E-5's gross, 10_000 × 122 / 100, and the row later shows it as
        // 122,00 €. The second payment, to Pošta d.d., must not be offered.
        val payment = BankTx(portal.state.nextId(), "2025-03-10", "OUT", 12_200, "EUR", "Elektro Vrhnika d.o.o.", "SI00 E-5", "Plačilo računa", "COMPLETED", "B-1")
        synchronized(portal.state) {
            company.bank.transactions += payment
            company.bank.transactions += BankTx(portal.state.nextId(), "2025-03-11", "OUT", 4_000, "EUR", "Pošta d.d.", "SI00 77", "Znamke", "COMPLETED", "B-2")
        }
        signIn()
        openPage("Prejeti računi")
        click("Pregledaj in potrdi")
        click("Preveri obveznost")
        click("2025-03-10 · Elektro Vrhnika d.o.o. · SI00 E-5 · 122,00 €")
        rule.onAllNodes(hasText("Pošta d.d.", substring = true)).assertCountEquals(0)
        type("Razlog vpisa", "Plačano z računa podjetja")
        click("Preveri povezavo")
        click("Potrdim vpis")
        scrollTo("Sprememba je potrjena na strežniku.")
        // After the full 12_200 is allocated, nothing remains open.
        scrollTo("Plačano · odprto 0,00 €")
        synchronized(portal.state) { assertEquals(12_200L, payment.allocations.single().getLong("amountCents")) }
    }

    @Test
    fun keepsAClassificationDraftAndRunsItLater() {
        val invoice = received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000)
        signIn()
        openPage("Prejeti računi")
        click("Pregledaj in potrdi")
        pick("Nerazvrščeno", "Strošek")
        type("Opombe", "Elektrika za marec")
        click("Zaženi osnutek")
        // The test waits for the draft button to disappear before opening the invoice again.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Zaženi osnutek").fetchSemanticsNodes().isEmpty() }
        // Opened again, the invoice shows the draft, which is then submitted.
        click("Pregledaj in potrdi")
        scrollTo("Elektrika za marec")
        click("Po novem osnutku zaženi vhod")
        waitFor("različica razvrstitve 2")
        synchronized(portal.state) { assertEquals("[\"expense\"]", invoice.getJSONArray("line_classifications").toString()) }
    }

    @Test
    fun resolvesAClassificationWhoseReplyWasLost() {
        val invoice = received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000)
        // The classification's reply is dropped, so Preveri stanje has to read the saved state
        // back; the portal's revision must then be 2.
        company.received.dropClassifyReplies = 1
        signIn()
        openPage("Prejeti računi")
        click("Pregledaj in potrdi")
        pick("Nerazvrščeno", "Strošek")
        type("Opombe", "Elektrika za marec")
        click("Po novem osnutku zaženi vhod")
        click("Preveri stanje")
        scrollTo("Shranjeno stanje je potrjeno.")
        waitFor("različica razvrstitve 2")
        synchronized(portal.state) { assertEquals(2, invoice.getInt("classification_revision")) }
    }

    @Test
    fun discardsADraftAndReloadsTheHistory() {
        val invoice = received("Elektro Vrhnika d.o.o.", "E-5", "2025-03-02", 10_000)
        signIn()
        openPage("Prejeti računi")
        click("Pregledaj in potrdi")
        pick("Nerazvrščeno", "Strošek")
        type("Opombe", "Napačen osnutek")
        click("Zavrzi osnutek")
        waitFor("Zavrzi osnutek razvrstitve?")
        // The dialog's Discard button is clicked only once it is enabled.
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithText("Discard").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Discard").performClick()
        // Read again from the portal: no note, the line unclassified, and the reload finished.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Napačen osnutek")).fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Nerazvrščeno").fetchSemanticsNodes().isNotEmpty() }
        // The test waits until the dialog is gone and the last Osveži zgodovino is enabled, so the
        // click below reaches a finished page.
        rule.waitUntil(30_000) { !rule.onAllNodesWithText("Zavrzi osnutek razvrstitve?").fetchSemanticsNodes().any() && runCatching { rule.onAllNodesWithText("Osveži zgodovino").onLast().assertIsEnabled() }.isSuccess }
        // Meanwhile someone else classifies the invoice on the portal.
        synchronized(portal.state) {
            // The portal's history is replaced directly; only a history reload can bring the
            // accountant's note to the phone.
            invoice.put("classification_history", JSONArray().put(JSONObject().put("revision", 2).put("created_at", "2025-03-03T10:00:00+01:00").put("note", "Razvrstil računovodja")))
        }
        click("Osveži zgodovino")
        scrollTo("Razvrstil računovodja")
    }
}
