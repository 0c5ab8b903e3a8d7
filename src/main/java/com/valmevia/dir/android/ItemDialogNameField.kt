/*
 * Item dialog name field; each edit writes a copy of the model with the new name, and it is locked
 * while busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ItemDialogNameField(busy: Boolean, model: MutableState<CatalogueItem>) {
    EditField("Naziv", model.value.name, !busy) { model.value = model.value.copy(name = it) }
}
