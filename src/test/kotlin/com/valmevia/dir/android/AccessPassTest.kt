package com.valmevia.dir.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessPassTest {
    private val entered = 1_700_000_000_000L
    private val minute = 60_000L
    private val parking = AccessPass(
        token = "t".repeat(32), invoiceId = 1, invoiceNumber = "1-1-1", kind = AccessPassKind.Parking,
        title = "Parkiranje", holder = "Ana", state = AccessPassState.Inside, enteredAt = entered,
        includedMinutes = 60, extraHourCents = 250,
    )

    @Test
    fun parkingSurchargeBillsStartedHoursBeyondIncludedMinutesLessPaid() {
        // 125 minutes 1 second: 126 started minutes, 66 beyond the free hour, so 2 hours are due.
        assertEquals(500L, parking.extraDueCents(entered + 125 * minute + 1_000))
        assertEquals(0L, parking.extraDueCents(entered + 60 * minute))
        // A closed pass stops the clock at closedAt, and what was paid is deducted.
        val closed = parking.copy(closedAt = entered + 61 * minute, paidExtraCents = 100)
        assertEquals(150L, closed.extraDueCents(entered + 24 * 60 * minute))
    }

    @Test
    fun platesCompareEqualAcrossSpellingsAndOnlyPassLinksYieldATokens() {
        assertEquals(AccessPassPolicy.normalizedPlate("LJ AB-123"), AccessPassPolicy.normalizedPlate("lj.ab 123"))
        assertEquals("LJAB123", AccessPassPolicy.normalizedPlate(" lj ab-123 "))
        assertEquals(parking.token, AccessPassPolicy.tokenFromQr(parking.qrValue))
        assertEquals(null, AccessPassPolicy.tokenFromQr("https://pass/${parking.token}"))
    }

    private fun session(plan: String, capabilities: Set<String>, grants: List<WorkspaceGrant>?) = Session(
        email = "a@b.si", name = "A", org = Org(7, "Podjetje", "admin", plan), orgs = emptyList(),
        capabilities = capabilities, level = 3, planLabel = plan, invoicesUsed = 0, invoicesLimit = 100,
        workspaceGrants = grants,
    )

    @Test
    fun standaloneLocksEveryDeviceWorkspaceEvenWithABillingAddon() {
        val billing = BillingSummary(addons = DeviceWorkspace.entries.flatMap { it.addonKeys }.map { BillingAddon(it, it) })
        DeviceWorkspace.entries.filter { it != DeviceWorkspace.Invoicing }.forEach { workspace ->
            assertFalse(workspace.name, workspaceEntitlement(workspace, null, billing, "device-1").active)
        }
        assertTrue(workspaceEntitlement(DeviceWorkspace.Invoicing, null, null, "device-1").active)
    }

    @Test
    fun onlineThePortalGrantsDecideOverPlanAndCapabilities() {
        val park = WorkspaceGrant("parking", setOf("device-1"), "active")
        val granted = session("dir_park", setOf("park.read"), listOf(park))
        assertTrue(workspaceEntitlement(DeviceWorkspace.Park, granted, null, "device-1").active)
        assertFalse(workspaceEntitlement(DeviceWorkspace.Park, granted, null, "device-2").active)
        assertFalse(workspaceEntitlement(DeviceWorkspace.Park, granted.copy(workspaceGrants = listOf(park.copy(status = "cancelled"))), null, "device-1").active)
        // The same plan and capability without any grant are not enough.
        assertFalse(workspaceEntitlement(DeviceWorkspace.Park, granted.copy(workspaceGrants = emptyList()), null, "device-1").active)
        assertFalse(workspaceEntitlement(DeviceWorkspace.Entry, granted, null, "device-1").active)
    }
}
