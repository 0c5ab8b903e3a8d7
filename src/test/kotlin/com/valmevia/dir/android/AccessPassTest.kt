/*
 * Checks access passes: surcharge arithmetic, plate and QR parsing, workspace licensing, and the
 * state machine driven through DirViewModel. The first tests call the pass and policy functions
 * directly with fixed timestamps. The last test runs a real view model in standalone mode on
 * Robolectric. It drives each step through the private step and await helpers, which wait for
 * either a returned pass or a recorded error. Passes are created from an issued invoice in
 * OfflineStore and are then walked through entry, breaks, exit and payment.
 */
package com.valmevia.dir.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessPassTest {
    /**
     * A fixed entry time in epoch milliseconds, so every due amount below follows from exact
     * offsets.
     */
    private val entered = 1_700_000_000_000L
    private val minute = 60_000L
    /**
     * The parking fixture is already inside, with 60 free minutes and 250 cents for each started
     * hour beyond them.
     */
    private val parking = AccessPass(
        token = "t".repeat(32), invoiceId = 1, invoiceNumber = "1-1-1", kind = AccessPassKind.Parking,
        title = "Parkiranje", holder = "Ana", state = AccessPassState.Inside, enteredAt = entered,
        includedMinutes = 60, extraHourCents = 250,
    )

    /**
     * 2 started extra hours × 250 = 500 cents.
     */
    @Test
    fun parkingSurchargeBillsStartedHoursBeyondIncludedMinutesLessPaid() {
        // 125 minutes 1 second: 126 started minutes, 66 beyond the free hour, so 2 hours are due.
        assertEquals(500L, parking.extraDueCents(entered + 125 * minute + 1_000))
        // At exactly 60 minutes nothing has started beyond the included hour, so nothing is due.
        assertEquals(0L, parking.extraDueCents(entered + 60 * minute))
        // A closed pass stops the clock at closedAt, and what was paid is deducted.
        val closed = parking.copy(closedAt = entered + 61 * minute, paidExtraCents = 100)
        // Closed at 61 minutes: 1 minute beyond the free hour starts one hour of 250 cents, less
        // 100 already paid, giving 150. The later query time does not matter.
        assertEquals(150L, closed.extraDueCents(entered + 24 * 60 * minute))
    }

    @Test
    fun platesCompareEqualAcrossSpellingsAndOnlyPassLinksYieldATokens() {
        // Case, spaces, dots and hyphens are all ignored when comparing plates.
        assertEquals(AccessPassPolicy.normalizedPlate("LJ AB-123"), AccessPassPolicy.normalizedPlate("lj.ab 123"))
        assertEquals("LJAB123", AccessPassPolicy.normalizedPlate(" lj ab-123 "))
        // A pass's own qrValue yields its token again.
        assertEquals(parking.token, AccessPassPolicy.tokenFromQr(parking.qrValue))
        // An https address that merely ends in the token is rejected with null.
        assertEquals(null, AccessPassPolicy.tokenFromQr("https://pass/${parking.token}"))
    }

    /**
     * Builds a session in which only the plan, the capabilities and the workspace grants vary
     * between cases.
     */
    private fun session(plan: String, capabilities: Set<String>, grants: List<WorkspaceGrant>?) = Session(
        email = "a@b.si", name = "A", org = Org(7, "Podjetje", "admin", plan), orgs = emptyList(),
        capabilities = capabilities, level = 3, planLabel = plan, invoicesUsed = 0, invoicesLimit = 100,
        workspaceGrants = grants,
    )

    @Test
    fun standaloneLocksEveryDeviceWorkspaceEvenWithABillingAddon() {
        // The billing summary carries an addon for every key of every workspace.
        val billing = BillingSummary(addons = DeviceWorkspace.entries.flatMap { it.addonKeys }.map { BillingAddon(it, it) })
        DeviceWorkspace.entries.filter { it != DeviceWorkspace.Invoicing }.forEach { workspace ->
            assertFalse(workspace.name, workspaceEntitlement(workspace, null, billing, "device-1").active)
        }
        // Invoicing stays active with no session and no billing at all.
        assertTrue(workspaceEntitlement(DeviceWorkspace.Invoicing, null, null, "device-1").active)
    }

    @Test
    fun onlineThePortalGrantsDecideOverPlanAndCapabilities() {
        // A grant for the parking workspace, limited to device-1 and in active status.
        val park = WorkspaceGrant("parking", setOf("device-1"), "active")
        val granted = session("dir_park", setOf("park.read"), listOf(park))
        assertTrue(workspaceEntitlement(DeviceWorkspace.Park, granted, null, "device-1").active)
        // The same grant does not open the workspace on a device it does not list.
        assertFalse(workspaceEntitlement(DeviceWorkspace.Park, granted, null, "device-2").active)
        // A cancelled grant no longer opens the workspace.
        assertFalse(workspaceEntitlement(DeviceWorkspace.Park, granted.copy(workspaceGrants = listOf(park.copy(status = "cancelled"))), null, "device-1").active)
        // The same plan and capability without any grant are not enough.
        assertFalse(workspaceEntitlement(DeviceWorkspace.Park, granted.copy(workspaceGrants = emptyList()), null, "device-1").active)
        // A parking grant does not open the Entry workspace.
        assertFalse(workspaceEntitlement(DeviceWorkspace.Entry, granted, null, "device-1").active)
    }

    /**
     * Polls up to 1,000 times. Each round runs the queued main-looper work and then sleeps 5 ms,
     * so it gives up after about five seconds plus the work done.
     */
    private fun <T : Any> await(read: () -> T?): T {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(5)
        }
        error("Ni odziva.")
    }

    /** Runs one view-model step and returns the pass it hands back, or null when it refuses. */
    private fun DirViewModel.step(action: DirViewModel.((AccessPass) -> Unit) -> Unit): AccessPass? {
        // The action receives a callback that stores the pass the view model hands back.
        var result: AccessPass? = null
        action { result = it }
        // The wait ends on a returned pass, or on state.error as a refusal. The refusal becomes an
        // empty list, which firstOrNull turns into null.
        return await { result?.let { listOf(it) } ?: state.error?.let { emptyList() } }.firstOrNull()
    }

    @Test
    fun passStatesMoveOnlyAlongTheirStepsAndParkingOwesUntilPaid() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vm = DirViewModel(app)
        vm.chooseMode(OperatingMode.Standalone)
        // Waits until standalone mode has finished loading before the store is used.
        await { vm.state.takeIf { it.mode == OperatingMode.Standalone && !it.loading } }
        val store = OfflineStore(app)
        val seller = InvoiceSettings(sellerName = "Valmevia d.o.o.")
        val draft = store.saveInvoice(Invoice(recipientName = "Ana", lines = listOf(InvoiceLine(description = "Parkiranje", unitCents = 300))))
        // A saved but unissued invoice cannot back a pass, so this step is refused.
        assertNull(vm.step { createAccessPass(draft, AccessPassKind.Parking, "", "lj ab-123", 0, 250, it) })
        val invoice = store.issueInvoice(draft.id, seller)

        // The plate is stored in its normalized form, and the new pass starts in New.
        val park = vm.step { createAccessPass(invoice, AccessPassKind.Parking, "", "lj ab-123", 0, 250, it) }!!
        assertEquals(listOf(AccessPassState.New, "LJAB123"), listOf(park.state, park.licensePlate))
        // A pass that has not entered cannot be finished.
        assertNull(vm.step { finishAccessPass(park, it) })
        val inside = vm.step { admitAccessPass(park, it) }!!
        assertEquals(AccessPassState.Inside, inside.state)
        // An inside pass cannot be admitted again, and a parking pass refuses a break.
        assertNull(vm.step { admitAccessPass(inside, it) })
        assertNull(vm.step { startAccessBreak(inside, it) })
        // Makes sure the exit time lies after the entry time.
        Thread.sleep(5)
        // No free minutes: the started first hour is due at the exit.
        val due = vm.step { finishAccessPass(inside, it) }!!
        // 0 free minutes with one started hour gives 250 cents due, and the pass waits in
        // PaymentDue.
        assertEquals(listOf(AccessPassState.PaymentDue, 250L), listOf(due.state, due.extraDueCents()))
        val paid = vm.step { recordParkingPayment(due, it) }!!
        // Paying closes the pass and clears the amount due, while the pass keeps the original
        // invoice number.
        assertEquals(listOf(AccessPassState.Closed, 250L, 0L, invoice.number), listOf(paid.state, paid.paidExtraCents, paid.extraDueCents(), paid.invoiceNumber))
        // The surcharge is booked as a separate invoice under surchargeInvoiceNumber and carries
        // the 250 cents as paid.
        assertEquals(250L, store.invoices().single { it.number == paid.surchargeInvoiceNumber }.paidCents)

        // An event ticket with no plate and no surcharge.
        val ticket = vm.step { createAccessPass(invoice, AccessPassKind.Event, "Koncert", "", 0, 0, it) }!!
        val entered = vm.step { admitAccessPass(ticket, it) }!!
        val out = vm.step { startAccessBreak(entered, it) }!!
        assertEquals(AccessPassState.Break, out.state)
        val back = vm.step { returnFromAccessBreak(out, it) }!!
        // Returning from a break puts the ticket inside again and counts one re-entry.
        assertEquals(listOf(AccessPassState.Inside, 1), listOf(back.state, back.reentries))
        // An event ticket closes directly on exit, with nothing due.
        assertEquals(AccessPassState.Closed, vm.step { finishAccessPass(back, it) }!!.state)
        // Both passes in the view model's state end up Closed.
        assertEquals(setOf(AccessPassState.Closed), vm.state.accessPasses.map { it.state }.toSet())
    }
}
