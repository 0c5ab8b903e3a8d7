/*
 * Extends the selected parking session by the entered minutes, sending the record's
 * gateTokenVersion, keeps any accepted payment link, then reloads.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun extendParkingAndReload(
    state: DirState,
    record: JSONObject,
    api: DirApi,
    minutes: MutableState<String>,
    readbackSeen: MutableLongState,
    selected: MutableLongState,
    link: MutableState<String?>,
    root: MutableState<JSONObject?>,
    reload: suspend (DirApi, DirState, MutableState<JSONObject?>, MutableLongState) -> Unit,
) {
    val safeMinutes = PortalInput.minutes(minutes.value)
    check(readbackSeen.longValue == state.portalReadbackGeneration) { "Najprej osvežite register." }
    // Throws IllegalArgumentException when the record lacks gateTokenVersion, so no request goes
    // out without it.
    require(record.has("gateTokenVersion")) { "Pred podaljšanjem osvežite različico parkiranja." }
    val body = JSONObject()
        .put("sessionId", selected.longValue)
        .put("minutes", safeMinutes)
        .put("gateTokenVersion", record.long("gateTokenVersion"))
    val result = api.serviceRequest("extendParking", body)
    // Unlike creation, selected is left unchanged, and link keeps its old value unless a URL
    // passes PortalInput.publicUrl.
    result.optJSONObject("payment")?.text("publicUrl")?.takeIf(PortalInput::publicUrl)?.let { link.value = it }
    reload(api, state, root, readbackSeen)
}
