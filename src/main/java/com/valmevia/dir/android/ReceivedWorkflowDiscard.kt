/*
 * Discards the local workflow attempt through the api, rereads the invoice and hands it to
 * updated. Only then does it set the status message.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun discardAndReloadReceivedWorkflow(api: DirApi, session: Session, id: String, updated: (JSONObject) -> Unit, message: MutableState<String>) {
    api.discardReceivedWorkflow(session)
    val fresh = api.intakeRead(session, false, "receivedGet", JSONObject().put("id", id)).getJSONObject("invoice")
    updated(fresh)
    message.value = "Lokalni poskus je zaprt. Vnos je ohranjen za primerjavo."
}
