/*
 * Lays out the item's code and category as two text fields of equal width in one row, both
 * disabled while busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ItemDialogCodeCategory(busy: Boolean, model: MutableState<CatalogueItem>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each edit stores a whole new copy of the item in the shared state, which makes Compose
        // redraw whatever reads it.
        EditField("Koda", model.value.code, !busy, Modifier.weight(1f)) { model.value = model.value.copy(code = it) }
        EditField("Kategorija", model.value.category, !busy, Modifier.weight(1f)) { model.value = model.value.copy(category = it) }
    }
}
