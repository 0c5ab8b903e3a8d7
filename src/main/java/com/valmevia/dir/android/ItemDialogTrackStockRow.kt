/*
 * Renders a checkbox with its label that toggles whether the item tracks stock, writing a changed
 * copy of the item back into the shared model state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/* Checkbox — Artikel vodi zalogo */
@Composable
internal fun LazyItemScope.ItemDialogTrackStockRow(
    busy: Boolean,
    model: MutableState<CatalogueItem>,
) {
    Row {
        val tracked = model.value.trackStock
        // The box reads only from model state, so it flips once the copy is stored, and it cannot
        // change while busy.
        Checkbox(
            checked = tracked,
            enabled = !busy,
            onCheckedChange = { model.value = model.value.copy(trackStock = it) },
        )
        Text("Artikel vodi zalogo")
    }
}
