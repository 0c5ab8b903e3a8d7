/*
 * Fetches the receivedClassificationHistory items for one document, keyed by its public_id, and
 * replaces the history state with them as a list of objects.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Loads the classification history of the received document.
class ReceivedContentLoadHistory(private val api: DirApi, private val session: Session, private val document: JSONObject, private val history: MutableState<List<JSONObject>>) {
    suspend operator fun invoke() { history.value = api.intakeRead(session, false, "receivedClassificationHistory", JSONObject().put("id", document.text("public_id"))).getJSONArray("items").objects() }
}
