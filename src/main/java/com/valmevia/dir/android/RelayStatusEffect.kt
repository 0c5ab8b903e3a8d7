/*
 * Asks the scan relay for the status of intent's requestId and passes the reply to acceptRelay.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun relayStatusEffect(
  intent: JSONObject,
  api: DirApi,
  session: Session,
  selected: MutableState<String>,
  dataText: MutableState<String>,
  error: MutableState<String>,
  relayRecovery: MutableState<String>,
  store: InvoiceScanStore,
) {
  // Read before the suspending call, so acceptRelay gets the id selected when the request started.
  val relayId = selected.value
  acceptRelay(store, selected, dataText, error, relayRecovery, relayId, intent, api.scanRelay(session, "status", JSONObject().put("requestId", intent.getString("requestId"))))
}
