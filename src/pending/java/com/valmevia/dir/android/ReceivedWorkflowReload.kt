/*
 * Fetches the current invoice with the receivedGet read, then resets every form field, flag,
 * proposal and selection from it via reset. Only after that does it pass the invoice to the
 * updated callback.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun reloadReceivedWorkflow(
    api: DirApi,
    session: Session,
    id: String,
    updated: (JSONObject) -> Unit,
    d: JSONObject,
    iban: MutableState<String>,
    reference: MutableState<String>,
    due: MutableState<String>,
    category: MutableState<String>,
    operating: MutableState<Boolean?>,
    enabled: MutableState<Boolean?>,
    reason: MutableState<String>,
    reviewed: MutableState<Boolean>,
    apply: MutableState<Boolean>,
    proposals: MutableState<JSONObject?>,
    candidates: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    formStamp: MutableState<String?>,
) {
    // A failed read or a missing invoice key throws here, before any form state is touched.
    val fresh = api.intakeRead(session, false, "receivedGet", JSONObject().put("id", id)).getJSONObject("invoice")
    reset(d, api, session, id, iban, reference, due, category, operating, enabled, reason, reviewed, apply, proposals, candidates, selected, formStamp, fresh)
    // Calling this last means the caller gets the fresh invoice only after the form state has been
    // reset from it.
    updated(fresh)
}
