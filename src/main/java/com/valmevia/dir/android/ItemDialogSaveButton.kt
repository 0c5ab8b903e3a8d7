/*
 * Renders the item dialog's save button, which turns the edited model and euro text into a
 * finished catalogue item for onSave.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ItemDialogSaveButton(
    onSave: (CatalogueItem) -> Unit,
    allowVat: Boolean,
    busy: Boolean,
    model: MutableState<CatalogueItem>,
    euro: MutableState<String>
) {
    // Saving needs a name and a price that parses.
    val canSave = !busy && model.value.name.isNotBlank() &&
        runCatching { PortalInput.priceCents(euro.value) }.isSuccess
    // The price is parsed again from the text canSave already checked, and vatBps is forced to 0
    // when VAT is not allowed.
    Button(onClick = { onSave(model.value.copy(unitCents = PortalInput.priceCents(euro.value), vatBps = if (allowVat) model.value.vatBps else 0)) }, enabled = canSave) { Text("Shrani artikel") }
}
