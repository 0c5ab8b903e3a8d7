/*
 * Renders the editable issuer and invoice settings card for settings kept on the phone, routing
 * each save to the view model's saveInvoiceSettings.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class InvoiceSettingsItem(
    private val state: DirState,
    private val vm: DirViewModel,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val invoiceSettings = state.invoiceSettings
        // Keyed on vm so the save callback stays the same instance across recompositions.
        val onSave = remember(vm) { SaveInvoiceSettingsRef(vm) }
        InvoiceSettingsEditorCard(
            invoiceSettings = invoiceSettings,
            title = "Izdajatelj in račun",
            description = "Ti podatki ostanejo na telefonu in se izpišejo na samostojnih dokumentih.",
            badge = "Telefon",
            saveLabel = "Shrani na telefon",
            onSave = onSave,
        )
    }
}
