/*
 * Function object forwarding each InvoiceSettings value to the view model's
 * savePortalInvoiceSettings.
 */
package com.valmevia.dir.android

internal class SavePortalInvoiceSettingsRef(
    private val receiver: DirViewModel,
) : (InvoiceSettings) -> Unit {
    override fun invoke(p1: InvoiceSettings) {
        receiver.savePortalInvoiceSettings(p1)
    }
}
