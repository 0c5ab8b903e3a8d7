/*
 * Shows the invoice's date fields and, for non-storno drafts, its language selector inside a lazy
 * grid item, all bound to one shared MutableState<Invoice>. Each edit builds a new Invoice and
 * assigns it to state.value, so every field recomposes from the latest value and no field keeps
 * its own state. Issue-date edits go through InvoiceInput.changeIssueDate, while the other fields
 * are plain copies. The period start and end fields also steer the service date.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class InvoiceEditorItem(
    private val editable: Boolean,
    private val state: MutableState<Invoice>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Datumi", style = MaterialTheme.typography.titleMedium)
            // On compact windows the issue and due dates are stacked at full width; on other
            // window classes the same two fields share one row.
            if (LocalAppWindowClass.current == AppWindowClass.Compact) {
                EditField(
                    label = "Izdaja",
                    value = state.value.issueDate,
                    enabled = editable,
                ) { state.value = InvoiceInput.changeIssueDate(state.value, it) }
                EditField(
                    label = "Zapadlost",
                    value = state.value.dueDate,
                    enabled = editable,
                ) { state.value = state.value.copy(dueDate = it) }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Equal weights of 1f split the row in half between the issue and due dates.
                    EditField(
                        label = "Izdaja",
                        value = state.value.issueDate,
                        enabled = editable,
                        modifier = Modifier.weight(1f),
                    ) { state.value = InvoiceInput.changeIssueDate(state.value, it) }
                    EditField(
                        label = "Zapadlost",
                        value = state.value.dueDate,
                        enabled = editable,
                        modifier = Modifier.weight(1f),
                    ) { state.value = state.value.copy(dueDate = it) }
                }
            }
            // The service date is editable only while no period start is entered, so typing any
            // non-blank start such as "1" locks it even when editable is true.
            EditField(
                label = "Datum opravljene storitve",
                value = state.value.serviceDate,
                enabled = editable && state.value.serviceFrom.isBlank(),
            ) { state.value = state.value.copy(serviceDate = it) }
            EditField(
                label = "Obdobje od (neobvezno)",
                value = state.value.serviceFrom,
                enabled = editable,
            ) { state.value = state.value.copy(serviceFrom = it) }
            EditField(
                label = "Obdobje do (neobvezno)",
                value = state.value.serviceTo,
                enabled = editable,
            ) {
                // A non-blank period end also becomes the service date
                state.value = state.value.copy(
                    serviceDate = it.ifBlank { state.value.serviceDate },
                    serviceTo = it,
                )
            }
            // Storno documents and non-draft invoices never show the language selector, so their
            // locale can't change here.
            if (state.value.isDraft && state.value.docType != "storno") {
                InvoiceLanguageSelector(state.value.locale) { state.value = state.value.copy(locale = it) }
            }
        }
    }
}
