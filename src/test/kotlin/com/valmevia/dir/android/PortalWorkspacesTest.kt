/*
 * The portal workspaces through MainActivity, signed in to the portal stand-in with
 * this phone assigned to the workspace's grant (the licence): Entry, Park and Guide online.
 */
package com.valmevia.dir.android

import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.valmevia.dir.portal.Call
import com.valmevia.dir.portal.DeviceAssignment
import com.valmevia.dir.portal.PortalState
import com.valmevia.dir.portal.WorkspaceGrant
import com.valmevia.dir.portal.entry
import com.valmevia.dir.portal.service
import com.valmevia.dir.portal.workspaceAdmin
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
class PortalWorkspacesTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm
    private val company get() = portal.state.companies[0]

    private fun waitFor(text: String) = try {
        // The list composes only what is on screen: a row further down is scrolled to.
        rule.waitUntil(30_000) { runCatching { node(hasText(text, substring = true)) }.isSuccess && rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown\n" + rule.onRoot().printToString(), e)
    }

    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(matcher)
        return rule.onNode(matcher)
    }

    /** Clicks the button with this text once it is shown and enabled, scrolled into view: a screen's header is one tall list item. */
    private fun click(text: String) {
        val button = hasText(text) and hasClickAction()
        rule.waitUntil(30_000) { runCatching { node(button and isEnabled()).assertExists() }.isSuccess }
        node(button).apply { if (rule.onAllNodes(button and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) performScrollTo() }.performClick()
    }

    private fun type(label: String, text: String) = node(hasText(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    /** Picks in a dropdown once it is enabled (not while a load runs). */
    private fun choose(current: String, choice: String) {
        click(current)
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(choice) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(choice) and hasClickAction()).onFirst().performClick()
    }

    /** Signs in with the workspace's grant (key) assigned to this phone and opens the workspace. */
    private fun open(workspace: DeviceWorkspace, key: String) {
        company.workspaceGrants += WorkspaceGrant(key).apply { assignments += DeviceAssignment(portal.state.nextId(), vm.state.installationId, "Telefon") }
        click("Povezano z dIR 365")
        waitFor("Prijava v dIR")
        type("E-pošta", PortalState.SEED_EMAIL)
        type("Geslo", PortalState.SEED_PASSWORD)
        click("Prijava")
        rule.waitUntil(30_000) { vm.state.session != null && !vm.state.loading }
        rule.onNode(hasContentDescription("${DeviceWorkspace.Invoicing.title} · Zamenjaj vmesnik")).performClick()
        click(workspace.title)
    }

    /** Entry with one event and one ticket for it, the event chosen. */
    private fun openEntry(): JSONObject {
        company.entry.events += JSONObject().put("id", 7).put("name", "Koncert")
        val pass = JSONObject().put("id", 8).put("label", "Dnevna").put("token", "tok-8").put("state", "issued").put("status", "active")
            .put("isActive", true).put("entryEventId", 7).put("reentries", 0).put("balanceCents", 0)
            .put("publicUrl", "https://localhost/api/workspace-public.php?pass=tok-8")
        company.entry.passes += pass
        open(DeviceWorkspace.Entry, "entry")
        waitFor("Dnevna")
        choose("Izberite dogodek", "Koncert")
        return pass
    }

    private fun confirm(code: String, result: String) {
        type("Koda QR ali IN-TEST identifier", code)
        click("Potrdi ročno")
        waitFor(result)
    }

    @Test
    fun aTypedCodeEntersLeavesAndReentersAndALostReplyIsCountedOnce() {
        val pass = openEntry()
        // An earlier "enter" reached the portal but its reply was lost: the same event is sent again.
        val session = vm.state.session!!
        val body = JSONObject().put("scanToken", "tok-8").put("transition", "enter").put("expectedEventId", 7L)
        val lost = PortalEvents(rule.activity, session.org.id, "${vm.state.market.countryCode}:${session.email}").prepare("scanPass", body)
        workspaceAdmin(Call(portal.state, lost.put("installationUuid", vm.state.installationId), portal.state.sessions.keys.first(), company.id))
        confirm("tok-8", "Sprejeto · inside · ponovljen isti dogodek")
        assertEquals(1, company.entry.scans.size)
        choose("Prvi vstop", "WC / odmor · začasni izhod")
        confirm("IN-8", "Sprejeto · outside")
        // A second temporary exit is refused: the ticket is already outside.
        confirm("IN-8", "Zavrnjeno · vstopnica je v stanju outside")
        choose("WC / odmor · začasni izhod", "Ponovni vstop")
        confirm("tok-8", "Sprejeto · inside")
        choose("Ponovni vstop", "Zaključi vstopnico")
        confirm("tok-8", "Sprejeto · closed")
        waitFor("ni aktivna")
        assertEquals(1, pass.getInt("reentries"))
    }

    // The link dialog's share button lies below its QR: the default 470dp window cuts it off.
    @Test
    @Config(qualifiers = "h900dp")
    fun issuesATicketForTheEvent() {
        openEntry()
        type("Ime nove vstopnice", "Družinska")
        type("Imetnik", "Ana Kovač")
        // Three decimals are refused; the ticket is issued once the price is mended.
        type("Cena v EUR", "12,505")
        click("Izdaj vstopnico v oblačno evidenco")
        waitFor("največ dvema decimalkama")
        type("Cena v EUR", "12,50")
        click("Izdaj vstopnico v oblačno evidenco")
        waitFor("Družinska")
        waitFor("12,50 € · aktivna")
        val issued = company.entry.passes.last()
        assertEquals(listOf("Ana Kovač", "1250", "7"), listOf("holderName", "priceCents", "entryEventId").map(issued::optString))
        // Its public link shows in a dialog that opens and shares it.
        waitFor("Javna povezava")
        val started = shadowOf(rule.activity)
        click("Odpri")
        assertEquals(issued.getString("publicUrl"), started.nextStartedActivity.dataString)
        click("Deli")
        assertEquals(issued.getString("publicUrl"), started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        click("Zapri")
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Javna povezava")).fetchSemanticsNodes().isEmpty() }
    }

    // The camera frame is a real picture: the native graphics keep its pixels.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun admitsATicketAtTheGateByItsPublicLinkQr() {
        val pass = openEntry()
        click("Optično branje")
        waitFor("Zapri kamero")
        PhoneCamera.show(qrBitmap(pass.getString("publicUrl"), 520))
        // The read is posted to the main looper, which Robolectric runs only when the test idles.
        rule.waitForIdle()
        waitFor("Sprejeto · inside")
    }

    /** Confirms the payment of the chosen stay or tour and waits for its invoice, opened from the portal's store. */
    private fun settle(button: String, record: JSONObject): JSONObject {
        click(button)
        click("Potrdi")
        rule.waitUntil(30_000) { record.optLong("invoiceId") > 0 }
        val invoice = company.invoices.single { it.getLong("id") == record.getLong("invoiceId") }
        waitFor(invoice.getString("number"))
        return invoice
    }

    @Test
    fun parksAStayAndSettlesItsPayment() {
        open(DeviceWorkspace.Park, "park")
        waitFor("Ni parkirnih stojnin.")
        type("Gost", "Ana Kovač")
        type("Stroj, skuter ali registracija", "LJ-12-ABC")
        type("Trajanje rezervacije (minute)", "90")
        // No zone chosen ("0") is refused; the stay is booked in zone 1 (1,20 €/h).
        click("Dodaj stojnino")
        waitFor("Izberite parkirno cono.")
        type("Parkirna cona", "1")
        click("Dodaj stojnino")
        waitFor("Ana Kovač · active")
        val stay = company.service.parking.single()
        val invoice = settle("Potrdi prejeto plačilo", stay)
        assertEquals(listOf("paid", "180"), listOf(stay.getString("status"), stay.getString("amountCents")))
        assertEquals(listOf("Ana Kovač", "180", "cash"), listOf(invoice.getString("recipientName"), invoice.getString("netCents"),
            invoice.getJSONArray("payments").getJSONObject(0).getString("method")))
    }

    @Test
    fun guidesATourLegAndIssuesItsInvoice() {
        open(DeviceWorkspace.Guide, "guide")
        waitFor("Ni vodenj")
        type("Gost", "Ana Kovač")
        type("Kje naj gost pobere?", "Ljubljanski grad")
        click("Shrani vodenje ali storitev")
        waitFor("Ana Kovač · planned")
        val tour = company.service.jobs.single()
        click("Start vožnje do gosta")
        waitFor("Ana Kovač · in_progress")
        type("Trajanje (sekunde)", "5400")
        type("Razdalja (metri)", "3200")
        // Three decimals are refused; the actual leg is saved once the price is mended.
        type("Dogovorjena cena", "45,505")
        click("Shrani dejanski način vožnje")
        waitFor("največ dvema decimalkama")
        type("Dogovorjena cena", "45,00")
        click("Shrani dejanski način vožnje")
        rule.waitUntil(30_000) { tour.getLong("amountCents") == 4500L }
        click("Zaključi vožnjo")
        waitFor("Ana Kovač · completed")
        val invoice = settle("Potrdi plačilo in izdaj račun", tour)
        assertEquals(listOf("paid", "5400", "3200"), listOf("status", "durationSeconds", "distanceM").map(tour::getString))
        assertEquals(4500L, invoice.getLong("netCents"))
    }
}
