/*
 * What a person does with an issued invoice in its summary, through MainActivity: print,
 * email, the customer link, the payment QR, payments and interrupted receipts, storno, duplicate,
 * recurrence, the FURS and stock retries and the way to Banka; in Standalone mode or against the
 * portal stand-in. Then the storno rule the local store keeps.
 */
package com.valmevia.dir.android

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.valmevia.dir.portal.PortalState
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/**
 * Robolectric runs the real MainActivity on a 411×900 dp screen. PrintServiceStandIn takes the
 * place of PrintManager, so system print jobs are recorded instead of rendered.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp", shadows = [PrintServiceStandIn::class])
class IssuedInvoiceTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    private val rule = appUnderTest.rule
    /**
     * A getter, so each use reads the rule's current view model rather than one captured when the
     * test object was built.
     */
    private val vm get() = appUnderTest.vm
    private val company = portal.state.companies[0]
    /**
     * The real date, used for portal issue dates, receipts and payments.
     */
    private val today = LocalDate.now()
    /**
     * The IBAN is written with spaces; the payment QR test expects it shown without them.
     */
    private val seller = InvoiceSettings(sellerName = "Moje podjetje", sellerIban = "SI56 1910 0000 0123 438")
    /**
     * A fresh OfflineStore over the application context on each use, so direct writes and the app
     * share the same stored data.
     */
    private val store get() = OfflineStore(ApplicationProvider.getApplicationContext())

    /**
     * Waits up to 30 s for any node whose text contains the string. On timeout, it lists all shown
     * text to help find what appeared instead.
     */
    private fun waitFor(text: String) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; shown: ${shown()}", e)
    }

    /**
     * An empty substring matches every node that has text. The unmerged tree is searched so that
     * texts inside merged buttons are listed one by one.
     */
    private fun shown() = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }

    private fun waitUntilNo(text: String) = await("no $text") { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    private fun field(text: String) = appUnderTest.field(text)

    /** Presses a button of the summary (it may lie below the window's lower edge). */
    private fun tap(text: String) {
        // The semantics OnClick action calls the click handler directly, without injecting a touch
        // at a screen position.
        field(text)
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Waits until the job's effect shows, e.g. in the portal stand-in's state. */
    private fun await(what: String, done: () -> Boolean) {
        // 150 rounds of idling plus 100 ms sleeps allow about 15 s, plus idle time. This gives
        // background jobs and portal calls time to finish.
        repeat(150) {
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(100)
        }
        throw AssertionError("$what: not so; shown: ${shown()}")
    }

    /** An invoice issued on this phone for Kavarna Čebela (30,00 € + 22 % VAT), opened. */
    private fun localInvoice(): Invoice {
        // Starts the app in standalone mode, without a portal login.
        rule.onNodeWithText("Samostojno").performClick()
        waitFor("Izdani")
        // The start's own load must not publish its older read over the refresh below.
        rule.waitUntil(30_000) { !vm.state.loading }
        rule.onNodeWithText("Računi").performClick()
        // Written straight into the store, bypassing the editor. One line of 30,00 € with 22 % VAT
        // gives 3000 + 660 = 3660 cents, which is the 36,60 the QR test expects.
        val draft = store.saveInvoice(Invoice(recipientName = "Kavarna Čebela", lines = listOf(InvoiceLine(description = "Svetovanje", unitCents = 3_000, vatBps = 2200))))
        val issued = store.issueInvoice(draft.id, seller)
        // The list only learns of the store write behind the UI's back after a refresh.
        vm.refresh()
        waitFor("Kavarna Čebela")
        field("Kavarna Čebela").performClick()
        waitFor("Račun ${issued.number}")
        return issued
    }

    /** Invoice P1-1-7 on the portal (122,00 €, FURS confirmed), with [fields] over the defaults. */
    private fun portalInvoice(vararg fields: Pair<String, Any>): JSONObject = JSONObject()
        .put("id", portal.state.nextId()).put("number", "P1-1-7").put("status", "issued").put("issueDate", today.toString())
        .put("recipientName", "Kupec d.o.o.").put("recipientEmail", "kupec@primer.si").put("premiseId", "P1").put("deviceId", "1")
        .put("lines", JSONArray().put(JSONObject().put("id", portal.state.nextId()).put("description", "Najem dvorane")
            .put("quantity", "1").put("unitCents", 10_000).put("vatBps", 2200)))
        .put("grossCents", 12_200).put("netCents", 10_000).put("vatCents", 2_200).put("currency", "EUR")
        .put("fiscalState", "confirmed").put("eor", "9a7c1e52-0000-4000-8000-000000000001").put("stockPostingState", "not_required")
        .also { invoice -> fields.forEach { (key, value) -> invoice.put(key, value) }; company.invoices += invoice }

    /**
     * Signs in with the seeded account and opens invoice P1-1-7. The invoice must already be in
     * company.invoices, because the list is loaded after login.
     */
    private fun openOnPortal() {
        rule.onNodeWithText("Povezano z dIR 365").performClick()
        waitFor("Prijava v dIR")
        rule.onNodeWithText("E-pošta").performTextInput(PortalState.SEED_EMAIL)
        rule.onNodeWithText("Geslo").performTextInput(PortalState.SEED_PASSWORD)
        rule.onNodeWithText("Prijava").performClick()
        // Waits for both a session and the end of loading, so the invoice list is complete before
        // the tab is opened.
        rule.waitUntil(30_000) { vm.state.session != null && !vm.state.loading }
        rule.onNodeWithText("Računi").performClick()
        waitFor("Kupec d.o.o.")
        field("P1-1-7").performClick()
        waitFor("Račun P1-1-7")
    }

    /** The paired Bluetooth printer, its Bluetooth on and allowed. */
    private fun pairedPrinter(): BluetoothDevice {
        val context = rule.activity.application
        // The permission, an enabled adapter and a bonded device are all needed before the app
        // lists the printer as "Bluetooth: POS-58".
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        return adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(adapter).setBondedDevices(setOf(it)) }
    }

    /**
     * readBytes blocks until the app closes its stream, so the read runs on its own thread.
     * Calling get() later waits for the full output.
     */
    private fun received(device: BluetoothDevice) = Executors.newSingleThreadExecutor().submit<ByteArray> {
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink.readBytes()
    }

    @Test
    fun printsOnThePairedThermalPrinter() {
        val device = pairedPrinter()
        val issued = localInvoice()
        // The printer is saved without a paper setting, so the first attempt below is refused.
        vm.saveOutputSettings(OutputSettings(printerAddress = device.address, printerName = "POS-58"))
        // A4 paper is no thermal roll.
        tap("Pošlji v tiskalnik tega telefona ali Wi-Fi tiskalnik")
        rule.onNodeWithText("Bluetooth: POS-58").performClick()
        waitFor("Izberite termalni format 80 mm ali 58 mm.")
        // Only after switching to the 58 mm roll does the same button actually send bytes.
        vm.saveOutputSettings(vm.state.outputSettings.copy(paper = "58"))
        // The reader is started before the second tap so it is ready for the app's write.
        val received = received(device)
        tap("Pošlji v tiskalnik tega telefona ali Wi-Fi tiskalnik")
        rule.onNodeWithText("Bluetooth: POS-58").performClick()
        waitFor("je poslan na POS-58")
        val shownInvoice = vm.state.selectedInvoice!!
        assertEquals(issued.id, shownInvoice.id)
        // The bytes must match exactly what EscPosReceipt builds for the shown invoice. That uses
        // the seller snapshot frozen at issue, or the current settings when it has none.
        assertArrayEquals(EscPosReceipt.invoice(shownInvoice, shownInvoice.sellerSnapshot ?: vm.state.invoiceSettings, "58", null), received.get())
    }

    @Test
    fun printsTheA4PageOnTheThermalPrinter() {
        val device = pairedPrinter()
        localInvoice()
        vm.saveOutputSettings(OutputSettings(paper = "58", thermalLayout = "fit_a4", printerAddress = device.address, printerName = "POS-58"))
        val received = received(device)
        tap("Pošlji v tiskalnik tega telefona ali Wi-Fi tiskalnik")
        rule.onNodeWithText("Bluetooth: POS-58").performClick()
        waitFor("je poslan na POS-58")
        // The rendered A4 page as a 384-dot raster (48 bytes a row, 543 rows), then feed and cut.
        val bytes = received.get()
        // Only the head and tail are checked, so the raster rows in between can change with the
        // page's rendering without breaking the test.
        assertEquals(listOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 48, 0), bytes.take(8).map { it.toInt() and 0xFF })
        assertEquals(listOf(0x1D, 0x56, 0x41, 0x00), bytes.takeLast(4).map { it.toInt() and 0xFF })
    }

    @Test
    fun printsThroughTheSystemPrintService() {
        val issued = localInvoice()
        tap("Pošlji v tiskalnik tega telefona ali Wi-Fi tiskalnik")
        rule.onNodeWithText("Sistemsko tiskanje (PDF)").performSemanticsAction(SemanticsActions.OnClick)
        val printService = Shadow.extract<PrintServiceStandIn>(rule.activity.getSystemService(android.content.Context.PRINT_SERVICE))
        await("print job") { printService.jobs.isNotEmpty() }
        // The job name is built from the invoice number.
        assertEquals(listOf("dIR-${issued.number}.pdf"), printService.jobs)
    }

    @Test
    fun emailsTheInvoiceAndAsksBeforeARepeat() {
        // The invoice carries an English locale, and the sent email must keep it.
        val invoice = portalInvoice("locale" to "en")
        openOnPortal()
        tap("Pošlji račun na e-pošto")
        waitFor("Prejemnik: kupec@primer.si")
        rule.onNodeWithText("Pošlji").performClick()
        await("sent") { invoice.has("emails") }
        assertEquals("en", invoice.getJSONArray("emails").getJSONObject(0).getString("locale"))
        // A second send waits until the person confirms that a repeat is meant.
        tap("Pošlji račun na e-pošto")
        waitFor("Prejemnik: kupec@primer.si")
        rule.onNodeWithText("Pošlji ponovno").assertIsNotEnabled()
        // onNode fails if more than one toggleable node matches, so the confirmation switch must
        // be the only one on screen.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Pošlji ponovno").assertIsEnabled().performClick()
        await("sent again") { invoice.getJSONArray("emails").length() == 2 }
    }

    @Test
    fun createsACustomerLinkWithItsQr() {
        val invoice = portalInvoice()
        openOnPortal()
        tap("Nova omejena povezava za stranko")
        waitFor("Povezava za stranko P1-1-7")
        // Read only after the link dialog shows, when the portal has already stored the token.
        val token = invoice.getJSONArray("shareTokens").getJSONObject(0).getString("token")
        // The link must carry the invoice id, that exact token, the PDF download and the "sl"
        // language.
        waitFor("invoice-document.php?id=${invoice.getLong("id")}&t=$token&download=pdf&lang=sl")
        rule.onNodeWithContentDescription("QR povezave za stranko").assertExists()
    }

    @Test
    fun showsTheSepaPaymentQr() {
        val issued = localInvoice()
        tap("Prikaži plačilni QR (SEPA)")
        waitFor("QR za plačilo 36,60")
        // The IBAN from the seller settings, shown without spaces.
        rule.onNodeWithText("SI56191000000123438").assertExists()
        // The payment reference falls back to the invoice number when it is blank.
        rule.onNodeWithText("Sklic ${issued.paymentReference.ifBlank { issued.number }}").assertExists()
        rule.onNodeWithContentDescription("Plačilni QR").assertExists()
    }

    @Test
    fun recordsAReceivedPaymentAfterAWrongAmount() {
        val invoice = portalInvoice()
        openOnPortal()
        tap("Vpiši plačilo")
        // A word instead of a number must be refused with a message, not saved.
        field("Znesek €").performTextReplacement("petdeset")
        tap("Shrani plačilo")
        waitFor("Znesek ni veljavno število.")
        // A decimal comma is accepted: 50,5 € becomes 5050 cents.
        field("Znesek €").performTextReplacement("50,5")
        tap("Shrani plačilo")
        await("paid") { invoice.optLong("paidCents") == 5_050L }
        // The method is never chosen here, so the default is recorded.
        assertEquals("transfer", invoice.getJSONArray("payments").getJSONObject(0).getString("method"))
    }

    @Test
    fun resolvesAnInterruptedReceiptOnce() {
        val invoice = portalInvoice()
        // A receipt stored before its request, whose answer never came.
        val receipt = ManualReceipt(company.id, PortalState.SEED_EMAIL, DirBrand.defaultMarket.countryCode, invoice.getLong("id"),
            2_000, "EUR", today.toString(), "cash", "")
        // The receipt is saved before the app opens, as if its request had been sent and no answer
        // ever came.
        ManualReceiptStore(ApplicationProvider.getApplicationContext<android.app.Application>()).save(receipt)
        openOnPortal()
        tap("Preveri, ali portal ima prejem")
        waitFor("Vpiši prejem enkrat v portal")
        tap("Vpiši prejem enkrat v portal")
        await("recorded") { invoice.optJSONArray("payments") != null }
        // The pending notice must clear once the receipt is resolved.
        waitUntilNo("Izid prejema še ni razrešen")
        // Exactly one payment, carrying the stored receipt's request id and amount, shows that it
        // was recorded once.
        val payment = invoice.getJSONArray("payments").let { assertEquals(1, it.length()); it.getJSONObject(0) }
        assertEquals(receipt.requestId to 2_000L, payment.getString("requestId") to payment.getLong("amountCents"))
    }

    @Test
    fun rechecksThePayments() {
        val invoice = portalInvoice()
        openOnPortal()
        // Paid meanwhile, e.g. matched in Banka on the web.
        invoice.put("paidCents", 12_200).put("payments", JSONArray().put(JSONObject().put("id", 77).put("paidOn", "2026-01-05")
            .put("amountCents", 12_200).put("method", "transfer").put("reference", "SI00 17")))
        tap("Preveri portal in Banka zdaj")
        // The payment line shows date, amount, method label and reference, joined by middle dots.
        waitFor("2026-01-05 · 122,00 € · Nakazilo · SI00 17")
    }

    @Test
    fun stornoesTheWholeInvoice() {
        val invoice = portalInvoice()
        openOnPortal()
        tap("Pripravi celoten storno")
        rule.onNodeWithText("Pripravi storno").performClick()
        // Waits until the selected invoice has become the storno draft and loading has ended,
        // before the preview is opened.
        await("storno draft") { vm.state.selectedInvoice?.docType == "storno" && !vm.state.loading }
        rule.onNodeWithText("Predogled").performClick()
        waitFor("Predogled · še ni izdano")
        rule.onNodeWithText("Izdaj / FURS").performClick()
        await("storno issued") { company.invoices.any { it.optString("docType") == "storno" && it.optString("status") == "issued" } }
        val storno = company.invoices.single { it.optString("docType") == "storno" }
        // The next number of P1/1, which no invoice holds.
        assertEquals(listOf("issued", "-12200", "${invoice.getLong("id")}", "P1-1-8"),
            listOf("status", "grossCents", "reversesInvoiceId", "number").map(storno::getString))
        waitFor("Končano")
        rule.onNodeWithText("Končano").performClick()
    }

    @Test
    fun duplicatesAsANewDraft() {
        portalInvoice()
        openOnPortal()
        tap("Ponovi kot nov osnutek")
        waitFor("Osnutek računa")
        // single fails unless the duplicate is the only draft on the portal.
        val copy = company.invoices.single { it.optString("status") == "draft" }
        assertEquals("Najem dvorane", copy.getJSONArray("lines").getJSONObject(0).getString("description"))
        // After duplicating, the app shows the new draft rather than the original.
        assertEquals(copy.getLong("id"), vm.state.selectedInvoice!!.id)
    }

    @Test
    fun savesTheRecurrence() {
        val invoice = portalInvoice()
        openOnPortal()
        // Opens the recurrence choice, which shows its current value "Brez".
        field("Brez").performClick()
        rule.onNodeWithText("Mesečno").performClick()
        tap("Shrani ponavljanje")
        await("recurrence") { invoice.optJSONObject("recurrence")?.optString("frequency") == "monthly" }
    }

    @Test
    fun retriesTheFursConfirmation() {
        // A pending fiscal state with an empty EOR is what brings up the retry button.
        val invoice = portalInvoice("fiscalState" to "pending", "eor" to "", "zoi" to "0f".repeat(16))
        openOnPortal()
        tap("Ponovno pošlji za simulirane slovenske e-storitve")
        await("confirmed") { invoice.getString("eor").isNotBlank() }
        waitFor("EOR ${invoice.getString("eor")}")
    }

    @Test
    fun retriesTheStockPosting() {
        // A pending posting with its error is what offers the stock retry.
        val invoice = portalInvoice("stockPostingState" to "pending", "stockPostingError" to "Ni zaloge")
        openOnPortal()
        tap("Ponovno knjiži zalogo")
        await("posted") { invoice.getString("stockPostingState") == "posted" }
    }

    @Test
    fun opensTheBankFromTheInvoice() {
        portalInvoice()
        openOnPortal()
        tap("Poišči v banki")
        // Leaving the invoice clears the selection; the Banka screen shows a way back to "Več".
        await("invoice left") { vm.state.selectedInvoice == null }
        rule.onNodeWithContentDescription("Nazaj na Več").assertExists()
        waitFor("Banka")
    }

    @Test
    fun stornoDraftNegatesEveryAmountAndRefusesAPaidInvoice() {
        // Two lines: 2.5 × 1,40 € at 9.5 % VAT, and one default quantity of 30,00 € at 22 %.
        val issued = store.issueInvoice(store.saveInvoice(Invoice(recipientName = "Kavarna Čebela", lines = listOf(
            InvoiceLine(description = "Kava", quantity = "2.5", unitCents = 140, vatBps = 950),
            InvoiceLine(description = "Svetovanje", unitCents = 3_000, vatBps = 2200),
        ))).id, seller)
        val storno = store.prepareStorno(issued.id)
        // Quantities are negated as text, so the default quantity "1" becomes "-1".
        assertEquals(listOf("-2.5", "-1"), storno.lines.map { it.quantity })
        // Each total is the exact negative of the original, so a storno nets to zero against it.
        assertEquals(listOf(-issued.netCents, -issued.vatCents, -issued.grossCents), listOf(storno.netCents, storno.vatCents, storno.grossCents))
        val paid = store.issueInvoice(store.saveInvoice(Invoice(recipientName = "Pekarna", lines = listOf(InvoiceLine(description = "Kruh", unitCents = 500)))).id, seller)
        store.addPayment(paid.id, 100, today.toString(), "cash", "")
        // A single 1,00 € payment is enough for the store to refuse the storno.
        assertThrows(IllegalArgumentException::class.java) { store.prepareStorno(paid.id) }
    }
}

/** Stand-in for the device's print service: records the jobs handed to it. */
@Implements(PrintManager::class)
class PrintServiceStandIn {
    /**
     * The names of the print jobs, in the order they were started.
     */
    val jobs = mutableListOf<String>()

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? = null.also { jobs += name }
}
