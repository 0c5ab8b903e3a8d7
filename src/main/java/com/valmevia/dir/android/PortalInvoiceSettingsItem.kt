/*
 * Renders the invoice settings editor for the company stored on the portal. It routes saves to
 * savePortalInvoiceSettings and passes the optional recovered settings through to the card
 * unchanged.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PortalInvoiceSettingsItem(
    private val state: DirState,
    private val vm: DirViewModel,
    private val recoveredSettings: InvoiceSettings?,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val invoiceSettings = state.invoiceSettings
        // Editing is allowed only after settings have loaded and while neither a load nor a
        // migration runs. For example, settingsLoaded true with migrationRunning true still
        // disables the card.
        val enabled = state.settingsLoaded &&
            !state.loading &&
            !state.migrationRunning
        val onSave = remember(vm) { SavePortalInvoiceSettingsRef(vm) }
        InvoiceSettingsEditorCard(
            invoiceSettings = invoiceSettings,
            title = "Izdajatelj in račun podjetja",
            description = "Spremembe se shranijo v izbrano podjetje in veljajo tudi v portalu ter na drugih povezanih napravah.",
            badge = "Portal",
            saveLabel = "Shrani na portal",
            onSave = onSave,
            enabled = enabled,
            recoveredSettings = recoveredSettings,
        )
    }
}
