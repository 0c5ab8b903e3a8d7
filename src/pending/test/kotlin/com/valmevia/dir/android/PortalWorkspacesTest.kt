/*
 * The portal workspaces (issue 18) through MainActivity, signed in to the portal stand-in with
 * this phone assigned to the workspace's grant (the licence): Entry online.
 */
package com.valmevia.dir.android

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.valmevia.dir.portal.Call
import com.valmevia.dir.portal.DeviceAssignment
import com.valmevia.dir.portal.PortalServer
import com.valmevia.dir.portal.PortalState
import com.valmevia.dir.portal.WorkspaceGrant
import com.valmevia.dir.portal.entry
import com.valmevia.dir.portal.workspaceAdmin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PortalWorkspacesTest {
    private val portal = PortalServer.start(0).also { it.setSystemProperties() }
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
            ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        }
    }).around(rule)

    @After
    fun stop() = portal.stop()

    private val vm get() = ViewModelProvider(rule.activity)[DirViewModel::class.java]
    private val company get() = portal.state.companies[0]

    private fun waitFor(text: String) = try {
        // The list composes only what is on screen: a row further down is scrolled to.
        rule.waitUntil(15_000) { runCatching { node(hasText(text, substring = true)).assertExists() }.isSuccess }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown\n" + rule.onRoot().printToString(), e)
    }

    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(matcher)
        return rule.onNode(matcher)
    }

    private fun click(text: String) = node(hasText(text) and hasClickAction()).performClick()

    private fun type(label: String, text: String) = node(hasText(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    /** Picks in a dropdown once it is enabled (not while a load runs). */
    private fun choose(current: String, choice: String) {
        rule.waitUntil(15_000) { runCatching { node(hasText(current) and hasClickAction() and isEnabled()).assertExists() }.isSuccess }
        click(current)
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(choice) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(choice) and hasClickAction()).onFirst().performClick()
    }

    /** Signs in with Entry granted to this phone, with one event and one ticket for it, and opens Entry. */
    private fun openEntry(): JSONObject {
        company.workspaceGrants += WorkspaceGrant("entry").apply { assignments += DeviceAssignment(portal.state.nextId(), vm.state.installationId, "Telefon") }
        company.entry.events += JSONObject().put("id", 7).put("name", "Koncert")
        val pass = JSONObject().put("id", 8).put("label", "Dnevna").put("token", "tok-8").put("state", "issued").put("status", "active")
            .put("isActive", true).put("entryEventId", 7).put("reentries", 0).put("balanceCents", 0)
        company.entry.passes += pass
        click("Povezano z dIR 365")
        waitFor("Prijava v dIR")
        type("E-pošta", PortalState.SEED_EMAIL)
        type("Geslo", PortalState.SEED_PASSWORD)
        click("Prijava")
        rule.waitUntil(15_000) { vm.state.session != null && !vm.state.loading }
        rule.onNode(hasContentDescription("${DeviceWorkspace.Invoicing.title} · Zamenjaj vmesnik")).performClick()
        click(DeviceWorkspace.Entry.title)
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

    @Test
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
    }
}
