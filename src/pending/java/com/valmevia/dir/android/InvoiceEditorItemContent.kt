/*
 * Editable form for an invoice's dates and, for some drafts, its language, where every change
 * writes a copied invoice back into the shared state. The grid holds one item in a single column.
 * On compact window classes the issue and due date fields stack; otherwise they share a row with
 * equal weights. The service date can be edited only while the period start is blank, and a
 * non-blank period end overwrites it.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun InvoiceEditor(invoiceState: MutableState<Invoice>, editable: Boolean) {
    // Through this delegate, each assignment below replaces the whole invoice in the state, so
    // every field change recomposes readers of it.
    var value by invoiceState

    LazyVerticalGrid(columns = GridCells.Fixed(1)) {
        item {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Datumi", style = MaterialTheme.typography.titleMedium)
                if (LocalAppWindowClass.current == AppWindowClass.Compact) {
                    // Issue date edits go through InvoiceInput.changeIssueDate instead of a plain
                    // copy, as in the row layout below.
                    EditField("Izdaja", value.issueDate, editable) { value = InvoiceInput.changeIssueDate(value, it) }
                    EditField("Zapadlost", value.dueDate, editable) { value = value.copy(dueDate = it) }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        EditField("Izdaja", value.issueDate, editable, Modifier.weight(1f)) { value = InvoiceInput.changeIssueDate(value, it) }
                        EditField("Zapadlost", value.dueDate, editable, Modifier.weight(1f)) { value = value.copy(dueDate = it) }
                    }
                }
                // Once a period start is entered this field is locked, leaving the period end as
                // the way the service date changes.
                EditField(
                    "Datum opravljene storitve",
                    value.serviceDate,
                    editable && value.serviceFrom.isBlank(),
                    onValueChange = { value = value.copy(serviceDate = it) },
                )
                EditField(
                    "Obdobje od (neobvezno)",
                    value.serviceFrom,
                    editable,
                    onValueChange = { value = value.copy(serviceFrom = it) },
                )
                // A blank period end keeps the current service date; for example, clearing the end
                // leaves serviceDate as it was and only resets serviceTo.
                EditField(
                    "Obdobje do (neobvezno)",
                    value.serviceTo,
                    editable,
                    onValueChange = {
                        // A non-blank period end also becomes the service date.
                        value = value.copy(serviceDate = it.ifBlank { value.serviceDate }, serviceTo = it)
                    },
                )
                // The language selector appears only for drafts whose docType is not "storno".
                if (value.isDraft && value.docType != "storno") {
                    InvoiceLanguageSelector(value.locale) { value = value.copy(locale = it) }
                }
            }
        }
    }
}
