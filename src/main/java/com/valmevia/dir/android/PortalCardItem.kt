/*
 * Renders the portal invoice settings card from the state's invoice settings, with no view model
 * or callbacks involved.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PortalCardItem(
    private val state: DirState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        PortalInvoiceSettingsCard(invoiceSettings = state.invoiceSettings)
    }
}
