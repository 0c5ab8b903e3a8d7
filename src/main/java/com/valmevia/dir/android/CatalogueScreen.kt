/*
 * The Cenik tab: the catalogue items as cards, an add button, and one dialog that adds, edits and
 * deletes an item. The VAT rate can be set only where the company is VAT registered; elsewhere the
 * item is saved with none. onSave gets the finished item and a continuation that closes the dialog
 * once the save went through; an error it reports shows in the dialog, which stays open.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

@Composable
fun CatalogueScreen(state: DirState, onSave: (CatalogueItem, () -> Unit) -> Unit, onDelete: (CatalogueItem) -> Unit, modifier: Modifier) {
    val editing = remember { mutableStateOf<CatalogueItem?>(null) }
    Box(modifier) {
        LazyVerticalGrid(
            GridCells.Adaptive(300.dp),
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.catalogue.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyCatalogueText(this) }
            items(state.catalogue, key = { it.id }) { item ->
                ElevatedCard({ editing.value = item }, Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(item.name, style = MaterialTheme.typography.titleMedium)
                        listOf(item.code, item.category).filter(String::isNotBlank).takeIf { it.isNotEmpty() }
                            ?.let { Text(it.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        Text(
                            "${eur(item.unitCents)} / ${item.unit}" +
                                (if (state.vatRegistered) " · DDV ${BigDecimal.valueOf(item.vatBps.toLong(), 2).stripTrailingZeros().toPlainString()} %" else "") +
                                if (item.trackStock) " · vodi zalogo" else "",
                        )
                    }
                }
            }
        }
        FloatingActionButton({ editing.value = CatalogueItem() }, Modifier.align(Alignment.BottomEnd).padding(16.dp)) { AddIcon() }
    }
    editing.value?.let { item ->
        ItemDialog(item, state, onSave, { onDelete(it); editing.value = null }) { editing.value = null }
    }
}

/** The item form; the price is edited as euro text, and the error shown is the last save's (rememberSaveError). */
@Composable
private fun ItemDialog(item: CatalogueItem, state: DirState, onSave: (CatalogueItem, () -> Unit) -> Unit, onDelete: (CatalogueItem) -> Unit, onClose: () -> Unit) {
    val model = remember(item) { mutableStateOf(item) }
    val euro = remember(item) { mutableStateOf(if (item.id > 0) BigDecimal.valueOf(item.unitCents, 2).toPlainString() else "") }
    val list = rememberLazyListState()
    val saveError = rememberSaveError(state, list)
    val busy = state.loading
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (item.id > 0) "Postavka cenika" else "Nova postavka cenika") },
        text = {
            LazyColumn(state = list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (busy) item { CatalogueBusyIndicator(this) }
                saveError.value?.takeIf(String::isNotEmpty)?.let { error -> item { ItemDialogErrorItem(error) } }
                item { ItemDialogNameField(busy, model) }
                item { ItemDialogDescriptionField(busy, model) }
                item { ItemDialogCodeAndCategoryRow(busy, model) }
                item { ItemDialogPriceRow(busy, euro, model) }
                item { ItemDialogVatField(state.vatRegistered, busy, model) }
                item { ItemDialogTrackStockRow(busy, model) }
                if (item.id > 0) item { ItemDialogDeleteButton({ onDelete(model.value) }, busy) }
            }
        },
        confirmButton = { ItemDialogSaveButton({ saveError.value = ""; onSave(it, onClose) }, state.vatRegistered, busy, model, euro) },
        dismissButton = { TextButton(onClose) { CatalogueCancelLabel(this) } },
    )
}
