/*
 * The device workspaces through MainActivity: the switch, the shell's pages, the licence
 * check with this phone's assignment on the portal stand-in, and Park and Entry on the phone.
 */
package com.valmevia.dir.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.valmevia.dir.portal.DeviceAssignment
import com.valmevia.dir.portal.PortalState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import com.valmevia.dir.portal.WorkspaceGrant as PortalGrant

@RunWith(RobolectricTestRunner::class)
// The default 320x470 window leaves the list's lower rows uncomposed. Only the height grows: a
// wider window keeps Compose from idling while a dialog holds a text field (Robolectric issue 8460).
@Config(qualifiers = "h900dp")
class WorkspacesTest {
    /**
     * AppUnderTest is used here without a reset lambda.
     */
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    private val rule = appUnderTest.rule
    /**
     * A getter, so vm is read afresh on each use.
     */
    private val vm get() = appUnderTest.vm

    /**
     * Resets TaxiMeterRuntime after each test, because switchesTheWorkspaceButNotDuringATaxiTrip
     * sets it to Tracking and then Completed directly.
     */
    @After
    fun stop() = TaxiMeterRuntime.update(TaxiMeterState())

    /**
     * Passes as soon as any node's text contains text. On timeout, the AssertionError carries the
     * printed semantics tree.
     */
    private fun waitFor(text: String) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown\n" + rule.onRoot().printToString(), e)
    }

    /** The node, scrolled into the list first where the list has not composed it yet. */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The wait ends when the matcher is composed, or when scrolling the first scrollable
        // container to it succeeds. A timeout here surfaces as a bare ComposeTimeoutException,
        // with no tree printed.
        rule.waitUntil(30_000) {
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(matcher) }.isSuccess
        }
        // onNode expects exactly one match once an action or assertion runs, so a matcher that
        // fits two nodes fails at that point.
        return rule.onNode(matcher)
    }

    /** Clicks the button (or item) with this text, not a label that reads the same. */
    private fun click(text: String) = node(hasText(text) and hasClickAction() and isEnabled()).performClick()

    /**
     * Clears the field before typing, so a value already in it is replaced.
     */
    private fun type(label: String, text: String) = node(hasText(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    /** An issued invoice in the phone's own store, ready to carry a pass. */
    private fun issuedInvoice(): Invoice {
        // The invoice is written through OfflineStore on the application context, outside the
        // screen, then issued with a seller name. createPass picks the returned invoice by its
        // number.
        val store = OfflineStore(ApplicationProvider.getApplicationContext())
        val draft = store.saveInvoice(Invoice(recipientName = "Ana Kovač", lines = listOf(InvoiceLine(description = "Storitev", unitCents = 500))))
        return store.issueInvoice(draft.id, InvoiceSettings(sellerName = "Valmevia d.o.o."))
    }

    private fun switchTo(current: DeviceWorkspace, target: DeviceWorkspace) {
        // The switcher's content description names the current workspace, so current must be the
        // one on screen.
        rule.onNode(hasContentDescription("${current.title} · Zamenjaj vmesnik")).performClick()
        click(target.title)
    }

    private fun standalone(workspace: DeviceWorkspace) {
        // Standalone mode opens on invoicing, which "Izdani" marks, and the switch starts from
        // there.
        click("Samostojno")
        waitFor("Izdani")
        switchTo(DeviceWorkspace.Invoicing, workspace)
    }

    private fun signIn() {
        click("Povezano z dIR 365")
        waitFor("Prijava v dIR")
        // These fields are typed into without being cleared first, unlike in type().
        rule.onNodeWithText("E-pošta").performTextInput(PortalState.SEED_EMAIL)
        rule.onNodeWithText("Geslo").performTextInput(PortalState.SEED_PASSWORD)
        click("Prijava")
        // Sign-in ends once a session is set and loading has stopped, so the portal data is in
        // vm.state.
        rule.waitUntil(30_000) { vm.state.session != null && !vm.state.loading }
    }

    /** Creates a pass from the issued invoice through the invoice picker and the create dialog. */
    private fun createPass(button: String, invoice: Invoice, plate: String? = null) {
        // The button opens the invoice picker, and the invoice is chosen there by its number.
        click(button)
        click(invoice.number)
        // A plate makes this a parking pass: the plate, zero free minutes and 2,50 EUR an hour are
        // filled in.
        if (plate != null) {
            type("Registracija (priporoceno)", plate)
            type("Brezplacne min.", "0")
            type("EUR/h", "2,50")
        }
        click("Izdaj QR")
        // "Poslji / shrani" shows that the pass was issued and its QR dialog is open.
        waitFor("Poslji / shrani")
    }

    @Test
    fun switchesTheWorkspaceButNotDuringATaxiTrip() {
        standalone(DeviceWorkspace.Park)
        // "Centralni parking" marks the Park screen before the switch to Taxi.
        waitFor("Centralni parking")
        switchTo(DeviceWorkspace.Park, DeviceWorkspace.Taxi)
        rule.waitUntil(30_000) { vm.state.workspace == DeviceWorkspace.Taxi }
        // The trip stage is set straight on TaxiMeterRuntime, with no trip run, to test the switch
        // guard.
        TaxiMeterRuntime.update(TaxiMeterState(stage = TaxiMeterStage.Tracking))
        switchTo(DeviceWorkspace.Taxi, DeviceWorkspace.Invoicing)
        // After waitForIdle the switch to Invoicing has been refused, and the workspace is still
        // Taxi.
        rule.waitForIdle()
        assertEquals(DeviceWorkspace.Taxi, vm.state.workspace)
        // Once the trip is Completed, the same switch goes through.
        TaxiMeterRuntime.update(TaxiMeterState(stage = TaxiMeterStage.Completed))
        switchTo(DeviceWorkspace.Taxi, DeviceWorkspace.Invoicing)
        waitFor("Izdani")
        assertEquals(DeviceWorkspace.Invoicing, vm.state.workspace)
    }

    @Test
    fun opensThePagesOfAWorkspaceAndANewInvoice() {
        standalone(DeviceWorkspace.Entry)
        waitFor("Vstopnice in zabave")
        // On the device page, without a portal, the licence asks for activation and shows this
        // phone's installation ID.
        click("Naprava")
        waitFor("POTREBNA AKTIVACIJA")
        node(hasText("ID namestitve: ${vm.state.installationId}")).assertExists()
        // The update entry opens its own page, and "Nazaj" returns to the workspace home.
        rule.onNodeWithContentDescription("Posodobitev").performClick()
        waitFor("Preverite, ali je na voljo novejša različica dIR.")
        rule.onNodeWithContentDescription("Nazaj").performClick()
        waitFor("Vstopnice in zabave")
        click("Računi")
        // The button's text is not merged into it.
        rule.onAllNodesWithText("Nov računski dokument", useUnmergedTree = true).onFirst().performClick()
        // Creating the document selects a new invoice in vm.state.
        rule.waitUntil(30_000) { vm.state.selectedInvoice != null }
    }

    @Test
    fun thePortalAssignsThisPhoneAndTheLicenceFollows() {
        // This phone's installation ID, which the assignment below must add to the grant.
        val id = vm.state.installationId
        // The grant stands under another of Entry's names than the one the app sends.
        val grant = PortalGrant("tickets").apply { assignments += DeviceAssignment(portal.state.nextId(), "druga-naprava", "Druga") }
        portal.state.companies[0].workspaceGrants += grant
        signIn()
        switchTo(DeviceWorkspace.Invoicing, DeviceWorkspace.Entry)
        click("Naprava")
        // The portal lists the grant, but this phone has no assignment, and no seat is free.
        waitFor("POTREBNA DODELITEV")
        waitFor("0 prostih dodelitev")
        // The only seat is taken: the portal refuses, and the licence stays off.
        click("Dodeli dIR Vstop temu telefonu")
        waitFor("Vse kupljene dodelitve so zasedene.")
        grant.quantity = 2
        click("Osveži")
        waitFor("1 prostih dodelitev")
        click("Dodeli dIR Vstop temu telefonu")
        waitFor("DODELJENA NAPRAVA")
        // Assigning added this phone beside the other device.
        assertEquals(setOf("druga-naprava", id), grant.assignedDeviceIds)
        // Releasing asks for confirmation. After "Potrdi" only the other device holds the grant,
        // and the licence is off again.
        click("Sprosti dIR Vstop na tej napravi")
        click("Potrdi")
        waitFor("POTREBNA DODELITEV")
        assertEquals(setOf("druga-naprava"), grant.assignedDeviceIds)
    }

    @Test
    fun aTicketNeedsAnIssuedInvoiceFirst() {
        standalone(DeviceWorkspace.Entry)
        waitFor("Vstopnice in zabave")
        // With no tickets yet, the page still says that reception and the counter work on their
        // own.
        node(hasText("Ni vstopnic; sprejem in zabojnina delujeta neodvisno.")).assertExists()
        click("Ustvari QR za obstojeco vstopnico")
        // Without an issued invoice, the QR dialog asks for one first.
        waitFor("Najprej izdajte račun.")
        click("Zapri")
        // This button starts a service invoice whose only line is "Vstopnica".
        click("Najprej izdaj storitveni racun")
        rule.waitUntil(30_000) { vm.state.selectedInvoice != null }
        assertEquals("Vstopnica", vm.state.selectedInvoice!!.lines.single().description)
    }

    @Test
    fun standaloneKeepsTheScannerAndThePassRowsLocked() {
        // The issued invoice is stored before the workspace opens, so the picker lists it.
        val invoice = issuedInvoice()
        standalone(DeviceWorkspace.Park)
        // The parking pass carries the plate "LJ 11-AA", which is listed below as "LJ11AA",
        // without spaces or the dash.
        createPass("Ustvari parkirno QR prepustnico", invoice, "LJ 11-AA")
        click("Zapri")
        click("Preveri orodja")
        // The row is shown but stays shut without the licence.
        node(hasText("LJ11AA") and hasClickAction()).performClick()
        rule.waitForIdle()
        listOf("Zapri kamero", "Evidentiraj vstop").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun showsAndSharesThePassQr() {
        val invoice = issuedInvoice()
        standalone(DeviceWorkspace.Entry)
        createPass("Ustvari QR za obstojeco vstopnico", invoice)
        rule.onNodeWithContentDescription("QR prepustnica").assertIsDisplayed()
        click("Poslji / shrani")
        // The activity started a chooser, and the intent it offers sits inside EXTRA_INTENT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val pass = vm.state.accessPasses.single()
        // The share text ends with the pass's QR value.
        assertEquals(true, send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(pass.qrValue))
    }

    @Test
    fun anIncomingLinkSwitchesToEntryAndOpensThePassForEntryBreakAndExit() {
        val invoice = issuedInvoice()
        standalone(DeviceWorkspace.Entry)
        createPass("Ustvari QR za obstojeco vstopnico", invoice)
        click("Zapri")
        val pass = vm.state.accessPasses.single()
        // The activity's starting intent is kept so it can be put back at the end.
        lateinit var start: Intent
        rule.activityRule.scenario.onActivity { start = it.intent }
        // onNewIntent is protected on the activity, so it is called by reflection, handing in a
        // VIEW intent for link as if it were opened from outside.
        fun open(link: String) = rule.activityRule.scenario.onActivity {
            ReflectionHelpers.callInstanceMethod<Unit>(
                it, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))),
            )
        }
        switchTo(DeviceWorkspace.Entry, DeviceWorkspace.Park)
        waitFor("Centralni parking")
        // A pass this phone does not hold changes nothing.
        open("dir://pass/" + "x".repeat(32))
        rule.waitForIdle()
        assertEquals(DeviceWorkspace.Park, vm.state.workspace)
        // The event pass brings the phone back to Entry with the pass open.
        open(pass.qrValue)
        click("Evidentiraj vstop")
        assertEquals(DeviceWorkspace.Entry, vm.state.workspace)
        // A temporary exit offers a re-entry. The count beside "Zacasni izhod" turns to 1 before
        // the re-entry is recorded.
        click("Zacasni izhod")
        waitFor("Zabelezi ponovni vstop")
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("1") and hasAnySibling(hasText("Zacasni izhod"))).fetchSemanticsNodes().isNotEmpty() }
        click("Zabelezi ponovni vstop")
        waitFor("Ponovnih vstopov: 1")
        // A business exit ends the pass: re-entry is refused, and no pass code is left pending.
        click("Poslovni izhod")
        waitFor("Ponovni vstop ni dovoljen.")
        assertNull(vm.state.pendingAccessCode)
        // ActivityScenario follows only an activity whose intent is the one it started it with.
        rule.activityRule.scenario.onActivity { it.intent = start }
    }

    // The frames are real pictures: the native graphics keep their pixels.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theScannerReadsAPassQrFromACameraFrame() {
        val link = "dir://pass/0123456789abcdef0123456789abcdef"
        var read: String? = null
        // The screen is replaced with the scanner alone, and onCode stores whatever it reads.
        rule.runOnUiThread { rule.activity.setContent { QrScannerView(onCode = { read = it }, onClose = {}) } }
        waitFor("Zapri kamero")
        // A plain white 300x300 frame holds no code, so nothing is read.
        PhoneCamera.show(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        rule.waitForIdle()
        assertNull(read)
        // qrBitmap encodes link into a 300-pixel frame, and the scanner must read it back
        // unchanged.
        PhoneCamera.show(qrBitmap(link, 300))
        // The read is posted to the main looper, which Robolectric runs only when the test idles.
        rule.waitForIdle()
        rule.waitUntil(30_000) { read == link }
    }

    @Test
    fun runsAParkingPassFromThePlateToThePaidExit() {
        val invoice = issuedInvoice()
        standalone(DeviceWorkspace.Park)
        // The plate is given in lower case, with a space and a dash.
        createPass("Ustvari parkirno QR prepustnico", invoice, "lj ab-123")
        click("Zapri")
        // An unknown plate is refused with the not-valid message.
        type("Registrska tablica", "xx 999")
        click("Prikazi")
        waitFor("QR koda oziroma registrska oznaka ni veljavna na tej napravi.")
        // The same plate written another way, "LJ-AB 123", finds the pass.
        type("Registrska tablica", "LJ-AB 123")
        click("Prikazi")
        click("Evidentiraj vstop")
        waitFor("Izhod iz parkirisca")
        // Sleeping 5 ms makes the exit time later than the entry time.
        Thread.sleep(5)
        click("Izhod iz parkirisca")
        // No free minutes: the first started hour is due.
        waitFor("Doplačilo: 2,50")
        // Waits for "1" beside "Doplacilo" before the payment is confirmed.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("1") and hasAnySibling(hasText("Doplacilo"))).fetchSemanticsNodes().isNotEmpty() }
        // Confirming the remote payment closes the pass with 250 cents paid, the 2,50 due for the
        // first hour.
        click("Potrjuj oddaljeno placilo")
        waitFor("Ponovni vstop ni dovoljen.")
        val pass = vm.state.accessPasses.single()
        assertEquals(listOf(AccessPassState.Closed, 250L), listOf(pass.state, pass.paidExtraCents))
    }
}
