/*
 * Sends the same candidate query as loadCandidates with "all" set to true, then replaces the list
 * and clears the selection.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadAllCandidates(
    api: DirApi,
    session: Session,
    id: String,
    candidates: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    message: MutableState<String>,
) {
    val result = api.intakeRead(
        session,
        false,
        "receivedPaymentCandidates",
        JSONObject().put("id", id).put("all", true),
    )
    val items = result.getJSONArray("items")
    candidates.value = items.objects()
    selected.value = null
    // This message is set whatever the count, even when items is empty.
    message.value = "Največ 100 nepovezanih odlivov v valuti računa."
}
