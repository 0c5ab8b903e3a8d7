/*
 * Edits the item's VAT rate as a percentage, enabled only when VAT is allowed and not busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

/* DDV %, stored on the item in basis points */
@Composable
internal fun LazyItemScope.ItemDialogVatField(
    allowVat: Boolean,
    busy: Boolean,
    model: MutableState<CatalogueItem>,
) {
    // For example, 2200 basis points show as 22.0.
    val vatPct = model.value.vatBps / 100.0
    val vatText = remember(model) { mutableStateOf(vatPct.toString()) }
    EditField("DDV %", vatText.value, enabled = allowVat && !busy, keyboardType = KeyboardType.Decimal) {
        vatText.value = it
        // A comma counts as a decimal point, so "9,5" stores 950; text that doesn't parse stores
        // 0, and toInt drops fractions of a basis point.
        model.value = model.value.copy(vatBps = ((it.replace(',', '.').toDoubleOrNull() ?: 0.0) * 100).toInt())
    }
}
