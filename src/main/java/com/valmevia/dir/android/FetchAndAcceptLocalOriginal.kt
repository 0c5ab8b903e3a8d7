/*
 * Sends the saved pending object unchanged to localOriginal. Its response, together with that same
 * pending object, goes to accept.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun fetchAndAcceptLocalOriginal(api: DirApi, session: Session, saved: MutableState<JSONObject>, journal: LocalOriginalJournal, id: String, openReceived: (String) -> Unit, retryAllowed: MutableState<Boolean>, message: MutableState<String>) {
    val pending = saved.value.getJSONObject("pending")
    accept(api, session, journal, id, openReceived, retryAllowed, message, pending, api.localOriginal(session, pending))
}
