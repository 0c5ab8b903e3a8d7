/*
 * Fetches one bank transaction's detail when invoked. The read goes through statementsContentRun,
 * which also gets the shared busy, error, recovery and pending state.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Loads the detail of the bank transaction [e] into [transaction]. */
internal class StatementsContentRetry(
    private val api: DirApi,
    private val session: Session,
    private val e: JSONObject,
    private val transaction: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
) : () -> Unit {
  override fun invoke() {
    statementsContentRun(scope, busy, error, api, session, contextRecovery, pending) {
                    // The entry's "bankTransactionId" is sent under the key "transactionId".
                    val request = JSONObject().put("transactionId", e.long("bankTransactionId"))
                    val transactionDetail = api.intakeRead(session, true, "transactionDetail", request)
                    // The result is stored only after the read returns, so a failed read leaves
                    // the previous transaction in place.
                    transaction.value = transactionDetail
            }
  }
}
