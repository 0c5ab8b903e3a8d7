/*
 * Asks the server, through a status action built from the saved pending item's installation_id and
 * request_uuid, whether an earlier import was committed, and passes a committed result on to
 * accept.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun checkLocalOriginalStatus(api: DirApi, session: Session, saved: MutableState<JSONObject>, journal: LocalOriginalJournal, id: String, openReceived: (String) -> Unit, retryAllowed: MutableState<Boolean>, message: MutableState<String>) {
    val pending = saved.value.getJSONObject("pending")
    val status = JSONObject().put("action", "status").put("installation_id", pending.getString("installation_id")).put("request_uuid", pending.getString("request_uuid"))
    val result = api.localOriginal(session, status)
    // Any state other than committed allows a retry and shows a message saying the same request
    // can be sent again. In that case accept is never called.
    if (result.text("state") != "committed") { retryAllowed.value = true; message.value = "dIR uvoza ne najde. Pošljete lahko isto zahtevo znova." } else accept(api, session, journal, id, openReceived, retryAllowed, message, pending, result)
}
