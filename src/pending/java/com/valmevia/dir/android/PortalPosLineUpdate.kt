/*
 * Packs an order line's edited note and course into a request body and passes it, together with
 * the screen's shared state, to portalPosMutate under the operation name updateOrderLine. Each
 * instance is a no-argument function, so it can be handed directly to a click handler.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PortalPosLineUpdate(
    private val line: JSONObject,
    private val note: MutableState<String>,
    private val course: MutableState<String>,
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
        // The body is built on each call, so it uses the current note and course values. If course
        // does not hold a whole number, toLong throws NumberFormatException before portalPosMutate
        // is ever reached.
        val body = JSONObject().put("lineId", line.long("id")).put("note", note.value).put("courseId", course.value.toLong())
        mutatePortalPosScreen(writable, state, busy, readbackSeen, key, events, api, vm, selected, customer, station, point, guests, method, link, data, scope, error, "updateOrderLine", body)
    }
}
