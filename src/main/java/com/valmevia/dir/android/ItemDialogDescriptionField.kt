/*
 * Description field for the item dialog, at least two lines tall; each edit writes a model copy
 * with the new text, locked while busy.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ItemDialogDescriptionField(busy: Boolean, model: MutableState<CatalogueItem>) {
    EditField("Opis", model.value.description, !busy, minLines = 2) { model.value = model.value.copy(description = it) }
}
