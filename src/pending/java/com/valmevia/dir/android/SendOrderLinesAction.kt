/*
 * A no-argument action that asks for one order line to be sent. It wraps that line's id in a
 * lineIds array and passes it to mutatePortalPosScreen under the name sendOrderLines. The screen's
 * shared states go along with it. Nothing is sent until invoke runs, so the line is captured at
 * construction but its id is read only at click time.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal class SendOrderLinesAction(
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
    private val data: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Even a single id goes in an array, so if line.long_("id") gives 42 the payload is
        // {"lineIds":[42]}.
        val payload = JSONObject()
            .put("lineIds", JSONArray().put(line.long_("id")))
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
            "sendOrderLines",
            payload
        )
    }
}
