/*
 * Bar and Restaurant online through MainActivity, signed in to the portal
 * stand-in with this phone assigned to the workspace's grant (the licence).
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
import com.valmevia.dir.portal.pos
import com.valmevia.dir.portal.workspaceAdmin
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs the Bar and Restaurant screens with a 900dp screen height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class PortalPosTest {
    @get:Rule
    val appUnderTest = AppUnderTest()
    private val portal = appUnderTest.portal
    private val rule = appUnderTest.rule
    private val vm get() = appUnderTest.vm
    /**
     * Read through a getter, so each use sees the first company of the current portal state.
     */
    private val company get() = portal.state.companies[0]

    // Catalogue: Kava 2,00 + 22 % = 2,44; Sok 2,50 + 9,5 % = 2,74.
    private val kava = 901L
    private val sok = 902L

    /**
     * On timeout, the description and the printed semantics tree go into the assertion error.
     */
    private fun until(what: String, condition: () -> Boolean) = try {
        rule.waitUntil(30_000, condition)
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("$what\n" + rule.onRoot().printToString(), e)
    }

    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolls only when the node is not yet composed; performScrollToNode throws when the list
        // cannot reach it, and that failure reaches the caller.
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(matcher)
        return rule.onNode(matcher)
    }

    /**
     * True only when the lookup did not throw and at least one match exists, so it can be polled
     * inside until.
     */
    private fun shown(matcher: SemanticsMatcher) = runCatching { node(matcher) }.isSuccess && rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = until("\"$text\" not shown") { shown(hasText(text, substring = true)) }

    /** Clicks (the [index]th of several alike) once the button is shown and enabled (not while a request runs). */
    private fun click(matcher: SemanticsMatcher, index: Int = 0) {
        val button = matcher and hasClickAction() and isEnabled()
        // Waits until at least index + 1 enabled buttons match, so the indexed click cannot run
        // past the end of the list.
        until("no enabled button") { shown(button) && rule.onAllNodes(button).fetchSemanticsNodes().size > index }
        // A row scrolled off the list's top takes no touch: it is scrolled into view first.
        rule.onAllNodes(button)[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun click(text: String) = click(hasText(text))

    private fun type(label: String, text: String) = node(hasText(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    /**
     * Throws unless exactly one order has this id.
     */
    private fun order(id: Long) = company.pos.orders.single { it.getLong("id") == id }

    /** An action sent to the stand-in directly, as another device of the company would. */
    private fun portalCall(action: String, body: JSONObject, workspace: String = "bar") = workspaceAdmin(Call(
        portal.state, body.put("action", action).put("workspace", workspace).put("installationUuid", vm.state.installationId)
            .put("eventId", UUID.randomUUID().toString()), portal.state.sessions.keys.first(), company.id,
    ))

    /**
     * Creates an order for two guests paid in cash, then adds one line per item id, so a repeated
     * id adds the item again.
     */
    private fun seedOrder(customer: String, vararg items: Long): Long {
        val id = portalCall("createOrder", JSONObject().put("customerName", customer).put("guestCount", "2").put("paymentMethod", "cash"))
            .getJSONObject("order").getLong("id")
        items.forEach { portalCall("addOrderItem", JSONObject().put("orderId", id).put("itemId", it)) }
        return id
    }

    /** Signs in with the workspace granted to this phone and a small catalogue, seeds, and opens the workspace. */
    private fun <T> open(workspace: DeviceWorkspace = DeviceWorkspace.Bar, seed: () -> T): T {
        val grant = WorkspaceGrant(workspace.name.lowercase()).apply { assignments += DeviceAssignment(portal.state.nextId(), vm.state.installationId, "Telefon") }
        company.workspaceGrants += grant
        company.items += JSONObject().put("id", kava).put("name", "Kava").put("category", "Pijače").put("unitCents", 200).put("vatBps", 2200)
        company.items += JSONObject().put("id", sok).put("name", "Sok").put("category", "Pijače").put("unitCents", 250).put("vatBps", 950)
        click("Povezano z dIR 365")
        waitFor("Prijava v dIR")
        type("E-pošta", PortalState.SEED_EMAIL)
        type("Geslo", PortalState.SEED_PASSWORD)
        click("Prijava")
        until("not signed in") { vm.state.session != null && !vm.state.loading }
        val seeded = seed()
        click(hasContentDescription("${DeviceWorkspace.Invoicing.title} · Zamenjaj vmesnik"))
        click(workspace.title)
        return seeded
    }

    /** The catalogue lists Kava, then Sok. */
    private fun add(item: Long) = click(hasText("Add"), if (item == kava) 0 else 1)

    @Test
    fun loadsOrdersAndTheCatalogueOnlyOnAnAssignedPhone() {
        // The assignment is cleared inside seed, so the workspace loads as not assigned to this
        // phone; adding it back and refreshing loads the order and catalogue.
        val id = open { seedOrder("Ana", kava).also { company.workspaceGrants.single().assignments.clear() } }
        waitFor("Tej napravi ni dodeljen vmesnik dIR Bar.")
        company.workspaceGrants.single().assignments += DeviceAssignment(portal.state.nextId(), vm.state.installationId, "Telefon")
        click("Refresh")
        click("#$id Ana")
        waitFor("1 x Kava")
        waitFor("Sok")
    }

    @Test
    fun opensATableOnceTheGuestCountIsValid() {
        open(DeviceWorkspace.Restaurant) {}
        type("Customer", "Ana")
        type("Station", "Terasa 4")
        type("Guests", "0")
        click("New order")
        waitFor("Število gostov mora biti med 1 in 99.")
        // The refused guest count creates no order on the portal.
        assertEquals(0, company.pos.orders.size)
        type("Guests", "3")
        click("New order")
        until("no order") { company.pos.orders.size == 1 }
        val order = company.pos.orders.single()
        waitFor("#${order.getLong("id")} Ana")
        waitFor("open")
        // The guest count comes back as the string 3 through optString.
        assertEquals(listOf("restaurant", "Terasa 4", "3"), listOf("workspace", "stationLabel", "guestCount").map(order::optString))
    }

    @Test
    fun addsItemsAndALostReplyIsCountedOnce() {
        val id = open { seedOrder("Ana") }
        click("#$id Ana")
        // An earlier tap reached the portal but its reply was lost: the same event goes again.
        val session = vm.state.session!!
        val body = JSONObject().put("itemId", kava).put("quantity", 1).put("workspace", "bar").put("orderId", id)
        // Prepared with the same organisation and market:email key as the app, so the app's next
        // add sends this same event again.
        val lost = PortalEvents(rule.activity, session.org.id, "${vm.state.market.countryCode}:${session.email}").prepare("addOrderItem", body)
        workspaceAdmin(Call(portal.state, lost.put("installationUuid", vm.state.installationId), portal.state.sessions.keys.first(), company.id))
        // The resent event is counted once, so the first add shows 1 x Kava rather than 2.
        add(kava)
        waitFor("1 x Kava")
        add(kava)
        waitFor("2 x Kava")
        add(sok)
        waitFor("1 x Sok")
        // Two coffees at 244 and one juice at 274 make 762 cents gross.
        assertEquals(2 * 244L + 274L, order(id).getLong("grossCents"))
        // Sok left the price list after the screen loaded: the portal refuses it.
        company.items.removeAll { it.getLong("id") == sok }
        add(sok)
        waitFor("Artikel ne obstaja več v ceniku.")
        // The refused add leaves the juice count at 1.
        waitFor("1 x Sok")
    }

    @Test
    fun sendsTheNewLinesToTheKitchenOnce() {
        val id = open { seedOrder("Ana", kava, sok) }
        click("#$id Ana")
        click("Send")
        // Waits until every line on the order has the status sent; a second Send then finds no new
        // lines.
        until("lines not sent") { order(id).getJSONArray("lines").let { l -> (0 until l.length()).all { l.getJSONObject(it).getString("lineStatus") == "sent" } } }
        click("Send")
        waitFor("Ni novih postavk za kuhinjo.")
    }

    @Test
    fun removesALineOnlyAfterConfirming() {
        val id = open { seedOrder("Ana", kava, sok) }
        click("#$id Ana")
        click(hasText("Remove"), 0)
        click("Cancel")
        until("dialog still open") { !shown(hasText("Are you sure?")) }
        // Cancelling the confirmation leaves both lines on the order.
        assertEquals(2, order(id).getJSONArray("lines").length())
        click(hasText("Remove"), 0)
        click("Continue")
        until("line not removed") { order(id).getJSONArray("lines").length() == 1 }
        // Only the juice line remains, so the gross is its 274 cents.
        assertEquals(274L, order(id).getLong("grossCents"))
        assertEquals("Popravek operaterja v aplikaciji", order(id).getJSONArray("removedLines").getJSONObject(0).getString("reason"))
    }

    @Test
    fun cancelsAnOpenOrderButNotOnePaidMeanwhile() {
        // The first order is paid from another device after loading, so cancelling it is refused
        // with its status; the second is still open and gets cancelled.
        val (paid, other) = open { seedOrder("Ana", kava) to seedOrder("Bojan", sok) }
        click("#$paid Ana")
        waitFor("1 x Kava")
        // Another device took the payment after this screen loaded.
        portalCall("setOrderStatus", JSONObject().put("orderId", paid).put("status", "paid").put("paymentMethod", "card"))
        click("Cancel order")
        click("Continue")
        waitFor("Naročilo je že zaključeno (paid).")
        click("#$other Bojan")
        click("Cancel order")
        click("Continue")
        waitFor("cancelled")
        assertEquals("cancelled", order(other).getString("status"))
        // A cancelled order shows no Add buttons.
        rule.onNode(hasText("Add")).assertDoesNotExist()
    }

    @Test
    fun issuesTheInvoiceOfAnOrderWithLinesAndOpensIt() {
        val (empty, full) = open { seedOrder("Ana") to seedOrder("Bojan", kava, kava, sok) }
        click("#$empty Ana")
        click("Invoice")
        // An order without lines is refused before any invoice is made.
        waitFor("Naročilo nima postavk za račun.")
        click("#$full Bojan")
        type("Payment method", "card")
        click("Invoice")
        until("invoice not opened") { vm.state.selectedInvoice != null }
        val invoice = vm.state.selectedInvoice!!
        // The invoice opened is the one the order points to, with 2 × 244 + 274 = 762 cents gross.
        assertEquals(listOf(order(full).getLong("invoiceId"), 2 * 244L + 274L), listOf(invoice.id, invoice.grossCents))
        assertEquals(listOf("Kava", "Sok"), invoice.lines.map { it.description })
        // Issuing the invoice marks the order paid with the payment method typed on screen.
        assertEquals(listOf("paid", "card"), listOf(order(full).getString("status"), order(full).getString("paymentMethod")))
    }
}
