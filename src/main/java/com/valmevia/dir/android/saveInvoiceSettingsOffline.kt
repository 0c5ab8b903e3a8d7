/*
 * Writes invoice settings to the offline store; the view-model state is left unchanged.
 */
package com.valmevia.dir.android

internal fun DirViewModel.saveInvoiceSettingsOffline(value: InvoiceSettings) {
    offline.saveInvoiceSettings(value)
}
