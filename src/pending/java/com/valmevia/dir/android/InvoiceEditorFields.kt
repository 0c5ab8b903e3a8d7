/*
 * Lays out an invoice's editing fields as one grid section and writes each change back into the
 * caller's MutableState holders. The bank account, intro and note are replaced on the invoice
 * through copy. The already-paid flag, payment date and method are kept in their own states
 * instead. Some draft-only blocks appear only under certain conditions, and editable only switches
 * input on or off.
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

private class InvoiceEditorFields(
    private val state: DirState,
    private val editable: Boolean,
    private val valueState: MutableState<Invoice>,
    private val paidOnState: MutableState<String>,
    private val paidMethodState: MutableState<String>,
    private val alreadyPaidState: MutableState<Boolean>,
) : EntityEditorSection {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The account picker appears only for drafts, and never in Standalone mode.
            if (valueState.value.isDraft && state.mode != OperatingMode.Standalone) {
                ReportSelect(
                    label = "Bančni račun prejemnika plačila",
                    selected = valueState.value.paymentBankAccountId.toString(),
                    choices = listOf(ReportChoice("0", "Privzeti račun podjetja")) + state.invoiceDefaults.bankAccounts.map {
                        ReportChoice(it.id.toString(), "${it.iban} ${it.label}")
                    },
                    editable = editable,
                    onSelected = {
                        valueState.value = valueState.value.copy(
                            paymentBankAccountId = it.toLong(),
                            paymentBankAccountUnavailable = false,
                        )
                    },
                )
                // This warning shows only while the flag is set, and the picker above is the only
                // place in this section that clears it.
                if (valueState.value.paymentBankAccountUnavailable) {
                    Text(
                        "Izbrani račun ni več na voljo. Izberite veljaven IBAN pred izdajo.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // The paid block appears only for drafts whose docType is exactly "invoice". Other
            // document types never see it.
            if (valueState.value.isDraft && valueState.value.docType == "invoice") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(alreadyPaidState.value, { alreadyPaidState.value = it }, enabled = editable)
                    Text("Že plačano")
                }
                // Date and method are shown only while the checkbox is ticked. Unticking hides
                // them but leaves their states as they were.
                if (alreadyPaidState.value) {
                    // The date is stored as typed, and nothing here checks its format.
                    EditField("Datum plačila (LLLL-MM-DD)", paidOnState.value, editable, onValue = { paidOnState.value = it })
                    ReportSelect(
                        label = "Način plačila",
                        selected = paidMethodState.value,
                        choices = IssuePayment.paymentMethods.map { ReportChoice(it, paymentMethodLabel(it)) },
                        editable = editable,
                        onSelected = { paidMethodState.value = it },
                    )
                }
            }
            // Intro and note appear for every invoice, draft or not, and editable alone decides
            // whether they accept input.
            EditField(
                "Uvod / opis",
                valueState.value.intro,
                editable,
                onValue = { valueState.value = valueState.value.copy(intro = it) },
                minLines = 2,
            )
            EditField(
                "Opomba",
                valueState.value.note,
                editable,
                onValue = { valueState.value = valueState.value.copy(note = it) },
                minLines = 2,
            )
        }
    }
}
