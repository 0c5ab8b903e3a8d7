/*
 * Renders the editable fields of one invoice inside a lazy grid cell. Edits to the invoice are
 * written back by replacing value with a modified copy. The already-paid flag, payment date and
 * payment method live in separate MutableState holders supplied by the caller. Several controls
 * appear only while the invoice is a draft.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class InvoiceEditorFieldsItem(
    private val state: DirState,
    private val editable: Boolean,
    private val value: MutableState<Invoice>,
    private val paidOn: MutableState<String>,
    private val paidMethod: MutableState<String>,
    private val alreadyPaid: MutableState<Boolean>,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The bank account picker is shown only for drafts, and only when the operating mode
            // is anything other than Standalone.
            if (value.value.isDraft && state.mode != OperatingMode.Standalone) {
                ReportSelect(
                    "Bančni račun prejemnika plačila",
                    value.value.paymentBankAccountId.toString(),
                    listOf(ReportChoice("0", state.invoiceDefaults.inheritedBankLabel)) + state.invoiceDefaults.bankAccounts.map {
                        ReportChoice(it.id.toString(), "${it.iban} ${it.label}")
                    },
                    editable,
                ) {
                    // Picking an account also clears the "unavailable" flag
                    value.value = value.value.copy(
                        paymentBankAccountId = it.toLong(),
                        paymentBankAccountUnavailable = false
                    )
                }
                // This warning stays visible until a pick in the selector above resets
                // paymentBankAccountUnavailable to false.
                if (value.value.paymentBankAccountUnavailable) {
                    Text(
                    "Izbrani račun ni več na voljo. Izberite veljaven IBAN pred izdajo.",
                    color = MaterialTheme.colorScheme.error
                )
                }
            }
            // Payment-recording controls apply only to drafts whose docType is exactly "invoice".
            if (value.value.isDraft && value.value.docType == "invoice") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = alreadyPaid.value,
                        onCheckedChange = { alreadyPaid.value = it },
                        enabled = editable
                    )
                    Text("Že plačano")
                }
                // Unticking the checkbox hides the date and method inputs but leaves paidOn and
                // paidMethod holding their last values.
                if (alreadyPaid.value) {
                    EditField(
                        "Datum plačila (LLLL-MM-DD)",
                        paidOn.value,
                        editable,
                    ) { paidOn.value = it }
                    // The raw method string is what gets stored, while paymentMethodLabel supplies
                    // only the displayed text.
                    ReportSelect(
                        "Način plačila",
                        paidMethod.value,
                        IssuePayment.paymentMethods.map { ReportChoice(it, paymentMethodLabel(it)) },
                        editable
                    ) { paidMethod.value = it }
                }
            }
            // Each intro or note edit copies the whole Invoice, so the fields set above are kept.
            EditField(
                "Uvod / opis",
                value.value.intro,
                editable,
                maxLines = 2
            ) { value.value = value.value.copy(intro = it) }
            EditField(
                "Opomba",
                value.value.note,
                editable,
                maxLines = 2
            ) { value.value = value.value.copy(note = it) }
        }
    }
}
