package com.valmevia.dir.android

internal class TaxiInvoiceAction(
    private val trip: TaxiTrip,
    private val vm: DirViewModel,
) : () -> Unit {
    /**
     * A trip whose portalJobId is 0 has no portal job; for any other trip this callback does
     * nothing.
     */
    override fun invoke() {
        // Only trips not tied to a portal job get a new workspace invoice
        if (trip.portalJobId == 0L) vm.newWorkspaceInvoice(trip.passenger, taxiInvoiceDescription(trip), trip.totalCents)
    }
}
