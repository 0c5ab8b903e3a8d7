/*
 * Moves one order line to the status held in next by sending its id and that status to
 * portalPosMutate as setOrderLineStatus. The target status is fixed when the object is built, so
 * each status button needs its own instance, which it can then call with no arguments.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PortalPosLineStatus(
    private val line: JSONObject,
    private val next: String,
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
        // next goes into the body exactly as given, with no check here, so any string reaches the
        // request unchanged, for example {"lineId":7,"status":"ready"}.
        val note = JSONObject().put("lineId", line.long("id")).put("status", next)
        mutatePortalPosScreen(writable, state, busy, readbackSeen, key, events, api, vm, selected, customer, station, point, guests, method, link, data, scope, error, "setOrderLineStatus", note)
    }
}
