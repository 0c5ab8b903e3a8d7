/*
 * Loads the payment candidates that match the received invoice id and replaces the candidate list
 * with them.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadCandidates(
    api: DirApi,
    session: Session,
    id: String,
    candidates: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    message: MutableState<String>,
) {
    val result = api.intakeRead(session, false, "receivedPaymentCandidates", JSONObject().put("id", id))
    val items = result.getJSONArray("items")
    candidates.value = items.objects()
    // The selection is cleared so it never points at an object from an earlier list.
    selected.value = null
    // An empty result points the user toward the wider search that loadAllCandidates performs.
    message.value = if (candidates.value.isEmpty()) "Ni ujemanj. Lahko pregledate vse odlive v isti valuti." else "Izberite in preverite obstoječo postavko."
}
