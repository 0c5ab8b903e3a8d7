/*
 * Builds a pass from the form fields, posts it as a createPass workspace request, and reloads the
 * passes and event rows. Any failed check stops it before the request. The two factories only wrap
 * refresh and create as suspend lambdas.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun createPassAndReload(
    state: DirState,
    api: DirApi,
    events: PortalEvents,
    readbackSeen: MutableLongState,
    validFrom: MutableState<String>,
    validUntil: MutableState<String>,
    price: MutableState<String>,
    label: MutableState<String>,
    holder: MutableState<String>,
    selectedEvent: MutableState<String>,
    link: MutableState<String>,
    passes: MutableState<List<JSONObject>>,
    eventRows: MutableState<List<JSONObject>>,
) {
    // The register must have been read back in its current generation before a pass is created
    check(readbackSeen.longValue == state.portalReadbackGeneration) { "Najprej osvežite register." }
    // Only the parsed forms are compared, while the payload below still carries the raw strings.
    // If either side parses to null, the range check passes.
    val fromValue = PortalInput.localTime(validFrom.value)
    val untilValue = PortalInput.localTime(validUntil.value)
    require(!(fromValue != null && untilValue != null && fromValue > untilValue)) { "Konec veljavnosti je pred začetkom." }
    val priceCents = PortalInput.priceCents(price.value)
    // selectedEvent.value.toLong() throws on an empty or non-numeric selection, so that input
    // aborts before any request is sent.
    val payload = JSONObject()
        .put("label", label.value)
        .put("holderName", holder.value)
        .put("priceCents", priceCents)
        .put("validFrom", validFrom.value)
        .put("validUntil", validUntil.value)
        .put("entryEventId", selectedEvent.value.toLong())
    // complete runs only after the request returns. If workspaceRequest throws, complete, the
    // field clearing and the reload are all skipped.
    val response = api.workspaceRequest("createPass", state.installationId, events.prepare("createPass", payload))
    events.complete("createPass", payload)
    // The link changes only when the returned URL passes PortalInput.publicUrl; otherwise the
    // previous link stays.
    response.text("publicUrl").takeIf(PortalInput::publicUrl)?.let { link.value = it }
    // Only label and holder are cleared, so the dates, price and selected event stay for the next
    // pass.
    label.value = ""
    holder.value = ""
    reloadPortalEntry(api, state, passes, eventRows, readbackSeen)
}

/** The panel's refresh and create actions, as blocks for `request`. */
internal fun portalEntryRequestBlock(
    api: DirApi, state: DirState, passes: MutableState<List<JSONObject>>, eventRows: MutableState<List<JSONObject>>, readbackSeen: MutableLongState,
): suspend () -> Unit = { refreshAfterAction(api, state, passes, eventRows, readbackSeen) }

internal fun portalEntryCreateBlock(
    state: DirState, api: DirApi, events: PortalEvents, readbackSeen: MutableLongState, validFrom: MutableState<String>,
    validUntil: MutableState<String>, price: MutableState<String>, label: MutableState<String>, holder: MutableState<String>,
    selectedEvent: MutableState<String>, link: MutableState<String>, passes: MutableState<List<JSONObject>>, eventRows: MutableState<List<JSONObject>>,
): suspend () -> Unit = {
    createPassAndReload(state, api, events, readbackSeen, validFrom, validUntil, price, label, holder, selectedEvent, link, passes, eventRows)
}
