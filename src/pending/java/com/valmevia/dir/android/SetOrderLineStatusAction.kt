/*
 * A no-argument action that moves one order line to the status chosen when the action was built.
 * It sends lineId and status to mutatePortalPosScreen under the name setOrderLineStatus, along
 * with the screen's shared states. Because next is a fixed constructor value, each target status
 * needs its own instance.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SetOrderLineStatusAction(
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
    private val data: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Unlike sendOrderLines, the id is a plain value, not an array. With id 42 and next
        // "ready", the payload is {"lineId":42,"status":"ready"}.
        val payload = JSONObject()
            .put("lineId", line.long_("id"))
            .put("status", next)
        mutatePortalPosScreen(
            writable,
            state,
            busy,
            readbackSeen,
            key,
            events,
            api,
            vm,
            selected,
            customer,
            station,
            point,
            guests,
            method,
            link,
            data,
            scope,
            error,
            "setOrderLineStatus",
            payload
        )
    }
}
