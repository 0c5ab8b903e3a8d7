/*
 * The Stranke tab: the saved partners as cards, an add button, and one dialog that adds, edits and
 * deletes (or, where the portal keeps invoices for the partner, archives) a partner. onSave gets
 * the edited partner and a continuation that closes the dialog once the save went through; the
 * receiver checks the partner, and the error it reports shows in the dialog, which stays open.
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PartnersScreen(state: DirState, onSave: (Partner, () -> Unit) -> Unit, onDelete: (Partner) -> Unit, modifier: Modifier) {
    val editing = remember { mutableStateOf<Partner?>(null) }
    Box(modifier) {
        LazyVerticalGrid(
            GridCells.Adaptive(300.dp),
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.partners.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { NoPartnersText(this) }
            items(state.partners, key = { it.id }) { partner ->
                ElevatedCard({ editing.value = partner }, Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(partner.name, style = MaterialTheme.typography.titleMedium)
                        listOf(partner.address, listOf(partner.postal, partner.city).filter(String::isNotBlank).joinToString(" "))
                            .filter(String::isNotBlank).takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(", ")) }
                        listOf(partner.taxNo, partner.vatId, partner.email).filter(String::isNotBlank)
                            .takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        Text(
                            "Računov: ${partner.invoiceCount} · ${eur(partner.billedCents)}" + if (partner.archived) " · arhivirana" else "",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        FloatingActionButton({ editing.value = Partner() }, Modifier.align(Alignment.BottomEnd).padding(16.dp)) { AddIcon() }
    }
    editing.value?.let { partner ->
        PartnerDialog(partner, state, onSave, { onDelete(it); editing.value = null }) { editing.value = null }
    }
}

/**
 * The partner form. The error shown is the one the last save from this dialog reported: it is kept
 * here, because the app consumes state.error as soon as its snackbar has it.
 */
@Composable
private fun PartnerDialog(partner: Partner, state: DirState, onSave: (Partner, () -> Unit) -> Unit, onDelete: (Partner) -> Unit, onClose: () -> Unit) {
    val edited = remember(partner) { mutableStateOf(partner) }
    val list = rememberLazyListState()
    val saveError = rememberSaveError(state, list)
    val busy = state.loading
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (partner.id > 0) "Stranka" else "Nova stranka") },
        text = {
            LazyColumn(state = list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (busy) item { PartnerBusyIndicator(this) }
                saveError.value?.takeIf(String::isNotEmpty)?.let { error -> item { with(PartnerErrorItem(error)) { invoke() } } }
                item { with(PartnerDialogNameField(busy, edited)) { invoke() } }
                item { with(PartnerDialogAddressField(busy, edited)) { invoke() } }
                item { with(PartnerPostalCityFields(busy, edited)) { invoke() } }
                item { with(PartnerTaxFields(busy, edited)) { invoke() } }
                item { with(PartnerIbanField(busy, edited)) { invoke() } }
                item { with(PartnerDialogEmailField(busy, edited)) { invoke() } }
                item { with(PartnerDialogPhoneField(busy, edited)) { invoke() } }
                item { with(PartnerDialogPaymentDaysField(busy, edited)) { invoke() } }
                if (partner.id > 0) item { with(PartnerDeleteItem({ onDelete(edited.value) }, busy)) { invoke() } }
            }
        },
        confirmButton = { Button({ saveError.value = ""; onSave(edited.value, onClose) }, enabled = !busy) { PartnerSaveLabel(this) } },
        dismissButton = { TextButton(onClose) { PartnerCancelLabel(this) } },
    )
}

/**
 * The error of a dialog's save: "" once its save was sent, then the error the view model reports
 * for it, with the dialog's list scrolled to its top, where the error shows; null before any save.
 */
@Composable
internal fun rememberSaveError(state: DirState, list: LazyListState): MutableState<String?> {
    val saveError = remember { mutableStateOf<String?>(null) }
    val error = state.error
    LaunchedEffect(error) {
        if (error != null && saveError.value != null) {
            saveError.value = error
            list.scrollToItem(0)
        }
    }
    return saveError
}
