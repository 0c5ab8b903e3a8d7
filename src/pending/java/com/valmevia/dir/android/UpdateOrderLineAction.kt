/*
 * A no-argument action that saves a line's note and course. It builds a payload from the line id
 * and the current note and course holders, then passes it to mutatePortalPosScreen under the name
 * updateOrderLine. Both holders are read only inside invoke, so the request carries whatever was
 * typed up to the moment of the click.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class UpdateOrderLineAction(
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
    private val data: MutableState<JSONObject?>,
    private val scope: CoroutineScope,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // If the id is 42, the note is "no ice" and the course value is "3", the payload is
        // {"lineId":42,"note":"no ice","courseId":3}. When courseValue yields a String, toLong
        // needs a whole number, and any throw happens before mutatePortalPosScreen is reached.
        val payload = JSONObject()
            .put("lineId", line.long_("id"))
            .put("note", noteValue(note))
            .put("courseId", courseValue(course).toLong())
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
            "updateOrderLine",
            payload
        )
    }
}
