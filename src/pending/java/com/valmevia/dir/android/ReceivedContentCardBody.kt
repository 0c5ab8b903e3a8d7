/*
 * Draws the body of one received-document card: a title built from supplier and invoice number, a
 * line of date and purpose, a payment summary, and a button that runs the review-and-confirm
 * action for that row. The action object is remembered across recompositions and shares the same
 * state holders the surrounding screen passes in, so its results show up in this card and
 * elsewhere.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Declared on ColumnScope so it can only be placed inside a caller's Column; workflowLocked is
 * read here only to gate the button and is not passed to the action.
 */
@Composable
private fun ColumnScope.ReceivedContentCardBody(
    row: JSONObject,
    scope: CoroutineScope,
    api: DirApi,
    session: Session,
    doc: MutableState<JSONObject?>,
    baseline: MutableState<Long>,
    categories: MutableState<List<String>>,
    note: MutableState<String>,
    expenseGroup: MutableState<String>,
    recovery: MutableState<String>,
    conflict: MutableState<Boolean>,
    error: MutableState<String>,
    history: MutableState<List<JSONObject>>,
    supplier: MutableState<String>,
    busy: MutableState<Boolean>,
    contextRecovery: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    workflowLocked: MutableState<Boolean>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "${row.text("supplier_name")} · ${row.text("invoice_number")}",
            style = MaterialTheme.typography.titleMedium,
        )
        // The operating-cost suffix is added only for the exact value "operating"; any other
        // expense_group, such as "capital", leaves the line as date and purpose label only.
        Text(
            "${row.text("issue_date")} · " +
                IntakeContract.purposeLabel(row.text("classification")) +
                (if (row.text("expense_group") == "operating") " · obratovalni stroški" else ""),
        )
        // optJSONObject yields null when the row has no payment object, so ReceivedPaymentSummary
        // has to handle a null summary.
        ReceivedPaymentSummary(row.optJSONObject("payment"), row.text("currency"))
        // Only scope, api, session and row are remember keys, so the MutableState holders are
        // captured once; passing different holder instances later with the same keys keeps the
        // action bound to the old ones.
        val runReceived = remember(scope, api, session, row) {
            ReceivedContentRunAction(
                row = row,
                api = api,
                session = session,
                doc = doc,
                baseline = baseline,
                categories = categories,
                note = note,
                expenseGroup = expenseGroup,
                recovery = recovery,
                conflict = conflict,
                error = error,
                history = history,
                supplier = supplier,
                scope = scope,
                busy = busy,
                contextRecovery = contextRecovery,
                pending = pending,
            )
        }
        // Disabled while busy, while a confirmation is pending, or while the workflow is locked
        OutlinedButton(
            onClick = runReceived,
            enabled = !busy.value &&
                pending.value == null &&
                !workflowLocked.value,
        ) {
            // The label stays the same in every state; only the enabled flag above shows whether a
            // run can start.
            Text("Pregledaj in potrdi")
        }
    }
}
