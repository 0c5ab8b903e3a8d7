/*
 * Creates a parking session from the entered zone, plate and minutes through the service API,
 * selects the returned id, keeps any accepted payment link, then reloads.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun createParkingAndReload(
    state: DirState,
    api: DirApi,
    minutes: MutableState<String>,
    readbackSeen: MutableLongState,
    zone: MutableState<String>,
    plate: MutableState<String>,
    selected: MutableLongState,
    link: MutableState<String?>,
    root: MutableState<JSONObject?>,
    reload: suspend (DirApi, DirState, MutableState<JSONObject?>, MutableLongState) -> Unit,
) {
    val safeMinutes = PortalInput.minutes(minutes.value, 1)
    // Stops before any request when the last seen generation differs from the state's current one,
    // throwing IllegalStateException.
    check(readbackSeen.longValue == state.portalReadbackGeneration) { "Najprej osvežite register." }
    // toLong throws NumberFormatException for a non-numeric zone, also before anything is sent.
    val body = JSONObject()
        .put("zoneId", zone.value.toLong())
        .put("vehicleRegistration", plate.value)
        .put("minutes", safeMinutes)
    val result = api.serviceRequest("createParking", body)
    selected.longValue = result.long("id")
    // The link changes only when a payment URL exists and passes PortalInput.publicUrl; otherwise
    // the old value stays.
    result.optJSONObject("payment")?.text("publicUrl")?.takeIf(PortalInput::publicUrl)?.let { link.value = it }
    reload(api, state, root, readbackSeen)
}
