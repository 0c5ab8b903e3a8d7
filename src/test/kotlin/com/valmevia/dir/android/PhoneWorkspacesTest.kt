/*
 * The phone's own Guide and Restaurant screens through MainActivity. They are
 * routed in Standalone only, and there the licence comes from the portal session alone: each test
 * has the stand-in grant the workspace to this phone, signs in, and then works on the phone with
 * that session (the view model keeps it when the mode changes).
 */
package com.valmevia.dir.android

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.valmevia.dir.portal.DeviceAssignment
import com.valmevia.dir.portal.PortalState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.valmevia.dir.portal.WorkspaceGrant as PortalGrant

/**
 * Runs the workspace screens with a 900dp screen height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class PhoneWorkspacesTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm

    /**
     * Matches substrings; on timeout, the semantics tree is printed into the assertion error so
     * the failure shows what was on screen.
     */
    private fun waitFor(text: String) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown\n" + rule.onRoot().printToString(), e)
    }

    /** Waits for the (first) node and scrolls the list to it, where it sits in the list. */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolls the first scrollable on screen; while the node is not yet in the list,
        // performScrollToNode throws, runCatching absorbs that and the wait goes on.
        val list = rule.onAllNodes(hasScrollAction()).onFirst()
        try {
            rule.waitUntil(30_000) {
                runCatching { list.performScrollToNode(matcher) }.isSuccess || rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("$matcher not shown\n" + rule.onRoot().printToString(), e)
        }
        // Returns the first match once the scroll succeeded or a match exists anywhere on screen.
        return rule.onAllNodes(matcher).onFirst()
    }

    /**
     * A disabled button does not match, so the wait lasts until it becomes enabled or 30 seconds
     * pass.
     */
    private fun click(matcher: SemanticsMatcher) = node(matcher and hasClickAction() and isEnabled()).performClick()

    private fun click(text: String) = click(hasText(text))

    /**
     * The set-text action picks the editable field rather than any other node with the same label
     * text.
     */
    private fun type(label: String, text: String) = node(hasText(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    /** The portal grants [workspace] to this phone; signed in, the phone then works in Standalone. */
    private fun onThePhone(workspace: DeviceWorkspace) {
        // The grant is keyed by the workspace's first addon key and assigned to this phone's
        // installation id, which grants the licence.
        portal.state.companies[0].workspaceGrants += PortalGrant(workspace.addonKeys.first())
            .apply { assignments += DeviceAssignment(portal.state.nextId(), vm.state.installationId, "Telefon") }
        click("Povezano z dIR 365")
        waitFor("Prijava v dIR")
        type("E-pošta", PortalState.SEED_EMAIL)
        type("Geslo", PortalState.SEED_PASSWORD)
        click("Prijava")
        // The mode is switched only once the session exists and loading has stopped, and
        // chooseMode runs on the UI thread.
        rule.waitUntil(30_000) { vm.state.session != null && !vm.state.loading }
        rule.runOnUiThread { vm.chooseMode(OperatingMode.Standalone) }
        rule.waitUntil(30_000) { vm.state.mode == OperatingMode.Standalone && !vm.state.loading }
        // The workspace switcher is reached through the Invoicing workspace's content description.
        click(hasContentDescription("${DeviceWorkspace.Invoicing.title} · Zamenjaj vmesnik"))
        click(workspace.title)
        waitFor("DODELJENA NAPRAVA")
    }

    @Test
    fun theGuidePricesATourAndOpensItsInvoice() {
        onThePhone(DeviceWorkspace.Guide)
        waitFor("90,00 €")
        type("Ime ture", "Ljubljanski grad")
        type("Stranka / skupina", "Ana Kovač")
        type("Oseb", "4")
        type("Ure", "1,5")
        // A letter O for a zero: nothing to charge, and the invoice stays shut.
        type("Cena / h €", "4O,00")
        // An unparseable rate prices the tour at 0,00 €, and the invoice button stays disabled.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("0,00 €")).fetchSemanticsNodes().isNotEmpty() }
        node(hasText("Pripravi PDF račun") and hasClickAction()).assertIsNotEnabled()
        type("Cena / h €", "40,00")
        // 1,5 hours at 40,00 € an hour gives 60,00 €, or 6000 cents.
        waitFor("60,00 €")
        click("Pripravi PDF račun")
        rule.waitUntil(30_000) { vm.state.selectedInvoice != null }
        val invoice = vm.state.selectedInvoice!!
        val line = invoice.lines.single()
        assertEquals("Ana Kovač", invoice.recipientName)
        // The description carries the tour name, the hours as typed with a comma, and the number
        // of persons, and unitCents holds the whole tour amount.
        assertEquals("Vodenje: Ljubljanski grad · 1,5 h · 4 oseb" to 6000L, line.description to line.unitCents)
    }

    @Test
    fun aRestaurantTableOrdersFromTheCatalogueAndOpensItsInvoice() {
        // The items go straight into the phone's own store before sign-in; the inactive item must
        // not appear on the menu.
        val store = OfflineStore(ApplicationProvider.getApplicationContext())
        store.saveItem(CatalogueItem(name = "Juha", code = "JUHA", unitCents = 450))
        store.saveItem(CatalogueItem(name = "Pivo", unit = "vrč", unitCents = 350))
        store.saveItem(CatalogueItem(name = "Stari meni", unitCents = 900, active = false))
        onThePhone(DeviceWorkspace.Restaurant)
        waitFor("Jedilnik in pijača")
        node(hasContentDescription("Dodaj Pivo")).assertExists()
        rule.onNode(hasText("Stari meni")).assertDoesNotExist()
        type("Miza", "7")
        type("Stranka", "Ana Kovač")
        click(hasContentDescription("Dodaj Juha"))
        click(hasContentDescription("Dodaj Pivo"))
        // The beer was a slip: taken off the order again.
        click(hasContentDescription("Odvzemi Pivo"))
        // Removing the only beer takes its line off the order completely.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("1 × Pivo")).fetchSemanticsNodes().isEmpty() }
        click(hasContentDescription("Dodaj Juha"))
        waitFor("2 × Juha")
        click("Kartica")
        click("Pripravi račun za mizo")
        rule.waitUntil(30_000) { vm.state.selectedInvoice != null }
        val invoice = vm.state.selectedInvoice!!
        assertEquals(listOf("Ana Kovač", "Miza 7 · gostov: 2", "card"), listOf(invoice.recipientName, invoice.intro, invoice.paymentMethod))
        // Two soups at 450 cents each make one line of quantity 2 with 900 cents gross, and
        // Kartica is stored as card.
        assertEquals(listOf(Triple("Juha", "2", 900L)), invoice.lines.map { Triple(it.description, it.quantity, it.grossCents) })
    }
}
