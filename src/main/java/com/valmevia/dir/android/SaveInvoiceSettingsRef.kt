/*
 * Function object that forwards each InvoiceSettings value to the view model's
 * saveInvoiceSettings.
 */
package com.valmevia.dir.android

internal class SaveInvoiceSettingsRef(
    private val receiver: DirViewModel,
) : (InvoiceSettings) -> Unit {
    override fun invoke(p1: InvoiceSettings) {
        receiver.saveInvoiceSettings(p1)
    }
}
