/*
 * Places the code and category fields side by side in the item dialog, each writing its edits into
 * a copy of the shared model.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ItemDialogCodeAndCategoryRow(busy: Boolean, model: MutableState<CatalogueItem>) {
    // Equal weights split the row's width evenly between the two fields, with 8 dp between them.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        EditField("Koda", model.value.code, !busy, modifier = Modifier.weight(1f)) { model.value = model.value.copy(code = it) }
        EditField("Kategorija", model.value.category, !busy, modifier = Modifier.weight(1f)) { model.value = model.value.copy(category = it) }
    }
}
