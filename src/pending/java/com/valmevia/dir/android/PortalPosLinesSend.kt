/*
 * Sends a single order line by wrapping its id in a lineIds array and passing it to
 * portalPosMutate as sendOrderLines. Like the other line actions, it is a no-argument function
 * object that carries all of the screen's state, so a button can call it directly.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal class PortalPosLinesSend(
    private val line: JSONObject,
    private val writable: Boolean,
    private val state: DirState,
    private val busy: MutableState<Boolean>,
    private val readbackSeen: MutableLongState,
    private val key: String,
    private val events: PortalEvents,
    private val api: DirApi,
    private val vm: DirViewModel,
    private val selected: MutableLongState,
    private val customer: MutableState<String>,
    private val station: MutableState<String>,
    private val point: MutableState<String>,
    private val guests: MutableState<String>,
    private val method: MutableState<String>,
    private val link: MutableState<String>,
    private val data: MutableState<JSONObject>,
    private val scope: CoroutineScope,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The operation takes a list of ids, so even one line goes as an array: a line whose id
        // reads as 42 produces {"lineIds":[42]}. Here note holds the whole request body.
        val note = JSONObject().put("lineIds", JSONArray().put(line.long("id")))
        mutatePortalPosScreen(writable, state, busy, readbackSeen, key, events, api, vm, selected, customer, station, point, guests, method, link, data, scope, error, "sendOrderLines", note)
    }
}
