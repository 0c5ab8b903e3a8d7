/*
 * A no-argument callback that opens the bound row's invoice through the view model.
 */
package com.valmevia.dir.android

internal class InvoiceOpenAction(
    private val vm: DirViewModel,
    private val row: BusinessReportRow,
) : Function0<Unit> {
    override fun invoke() {
        vm.openInvoice(row.documentId)
    }
}
