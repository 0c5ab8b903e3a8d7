/*
 * Shows an item's VAT rate, stored as basis points, as an editable percent field that is enabled
 * only when VAT is allowed and nothing is busy.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
private fun ItemDialogVat(allowVat: Boolean, busy: Boolean, model: MutableState<CatalogueItem>) {
    // For example, 2200 basis points shows as 22.0.
    val percent = model.value.vatBps / 100.0
    val percentText = percent.toString()
    EditField(
        "DDV %",
        percentText,
        allowVat && !busy,
        keyboardType = KeyboardType.Decimal
    ) {
        // Percent text to basis points; unparsable input counts as zero
        model.value = model.value.copy(vatBps = ((it.replace(',', '.').toDoubleOrNull() ?: 0.0) * 100).toInt())
    }
}
