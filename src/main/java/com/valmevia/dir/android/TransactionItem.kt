/*
 * Renders one transaction row in a lazy list as two text lines. The first holds booking date,
 * direction, amount and counterparty, and the second holds purpose, status and reconciliation
 * state, with the labels and amount formatting coming from IntakeContract. Rows with a positive
 * bank transaction id also get an outlined button. Its remembered TransactionAction shares the
 * transaction, busy, error, context-recovery and pending step-up states, and the button is
 * disabled while busy is true.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class TransactionItem(
    private val items: List<JSONObject>,
    private val coroutineScope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val transaction: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The amount is formatted from amountCents together with the item's own currency code.
        Text(
            "${item.text("bookedOn")} · ${IntakeContract.directionLabel(item.text("direction"))} · " +
                "${IntakeContract.amount(item, "amountCents", item.text("currency"))} · " +
                "${item.text("counterpartyName")}\n" +
                "${item.text("purpose")} · ${IntakeContract.stateLabel(item.text("status"))} · " +
                "povezava: ${IntakeContract.stateLabel(item.text("reconciliationState"))}",
        )
        // An id of zero or below shows only the text, with no action button.
        if (item.long("bankTransactionId") > 0L) {
            val action = remember(coroutineScope, api, session, item) {
                StatementsContentRetry(api, session, item, transaction, coroutineScope, busy, error, contextRecovery, pending)
            }
            OutlinedButton(action, enabled = !busy.value, content = transactionActionLabel)
        }
    }
}
