/*
 * Renders one order line as a padded column: a summary row, a status row and, for an active,
 * writable, non-voided line, the controls that change it. Note and course drafts live in local
 * state keyed to the line, and the save, submit and advance buttons pass those drafts, the line
 * JSON and the shared state holders to confirmAction, submitAction or sendAction. The cancel
 * button calls none of these; it only stores a title and payload in confirmation for whatever
 * observes it. Every control is disabled while busy is true, so a write in progress blocks further
 * clicks.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Most parameters are passed unchanged to the action helpers. Directly, this composable only reads
 * busy and writes confirmation and its own note and course drafts.
 */
@Composable
internal fun ColumnScope.PortalPosLineContent(
    line: JSONObject,
    active: Boolean,
    writable: Boolean,
    root: JSONObject?,
    state: DirState,
    scope: CoroutineScope,
    key: String,
    selected: MutableLongState,
    events: PortalEvents,
    api: DirApi,
    customer: MutableState<String>,
    station: MutableState<String>,
    point: MutableState<String>,
    guests: MutableState<String>,
    method: MutableState<String>,
    vm: DirViewModel,
    busy: MutableState<Boolean>,
    readbackSeen: MutableLongState,
    link: MutableState<String>,
    data: MutableState<JSONObject>,
    error: MutableState<String>,
    confirmation: MutableState<Pair<String, JSONObject>>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Falls back to description when name is blank. For example, name "", description "Juha",
        // quantity "2" and grossCents 450 give "Juha · 2 · " followed by eur(450).
        Text(
            line.text("name").ifBlank { line.text("description") } +
                " · " +
                line.text("quantity") +
                " · " +
                eur(line.long("grossCents")),
        )
        // Shown even when the note is empty, which leaves a trailing " · " after the status.
        Text(line.text("lineStatus") + " · " + line.text("note"))
        // Inactive or read-only lines, and voided lines, show only the two text rows above.
        if (active && writable && line.text("lineStatus") != "voided") {
            // Keyed on the line id and the note, so a changed note arriving in the line JSON
            // resets the draft and discards unsaved typing. Typing alone does not change these
            // keys, so the draft survives recomposition.
            val note = remember(line.long("id"), line.text("note")) {
                mutableStateOf(line.text("note"))
            }
            // Kept as a string because ReportSelect values are strings. The draft is re-seeded
            // whenever the line's courseId changes.
            val course = remember(line.long("id"), line.long("courseId")) {
                mutableStateOf(line.long("courseId").toString())
            }
            // Note and course can be edited only while the line status is exactly "new".
            if (line.text("lineStatus") == "new") {
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Opomba") },
                )
                // The "0" choice labelled Privzeti always comes first. Courses from root's
                // "courses" array follow it, so a null root or a missing array leaves only that
                // default.
                ReportSelect(
                    "Hod",
                    course.value,
                    listOf(ReportChoice("0", "Privzeti")) + (
                        if (root != null) root.optJSONArray("courses")?.objects().orEmpty() else emptyList()
                        ).map { ReportChoice(it.long("id").toString(), it.text("name")) },
                    enabled = !busy.value,
                    onSelected = { course.value = it },
                )
                // Sends the current note draft and course string with a request key from
                // writeKey("ORDER_LINE_UPDATE"), the same tag the status button below uses. The
                // device id is read when the button is clicked, not when the line is composed.
                OutlinedButton(
                    onClick = {
                        confirmAction(
                            mode = state,
                            baseUrl = writeUrl(line, writable),
                            busy = busy,
                            readbackSeen = readbackSeen,
                            readbackKey = key,
                            eventsUrl = events,
                            api = api,
                            vm = vm,
                            selectedWorkplaceId = selected,
                            customer = customer,
                            station = station,
                            point = point,
                            guests = guests,
                            method = method,
                            link = link,
                            data = data,
                            scope = scope,
                            error = error,
                            deviceId = vm::readDeviceId.get(),
                            requestKey = writeKey("ORDER_LINE_UPDATE"),
                            headersJson = line,
                            note = note.value,
                            courseId = course.value,
                        )
                    },
                    enabled = !busy.value,
                ) { Text("Shrani hod") }
            }
            // Covers "new", "open" and an empty status, so a new line shows both the save and the
            // submit buttons.
            if (line.text("lineStatus") in setOf("new", "open", "")) {
                OutlinedButton(
                    onClick = {
                        submitAction(
                            mode = state,
                            baseUrl = writeUrl(line, writable),
                            busy = busy,
                            readbackSeen = readbackSeen,
                            readbackKey = key,
                            eventsUrl = events,
                            api = api,
                            vm = vm,
                            selectedWorkplaceId = selected,
                            customer = customer,
                            station = station,
                            point = point,
                            guests = guests,
                            method = method,
                            link = link,
                            data = data,
                            scope = scope,
                            error = error,
                            deviceId = vm::readDeviceId.get(),
                            requestKey = writeKey("SUBMIT"),
                            headersJson = line,
                        )
                    },
                    enabled = !busy.value,
                ) { Text("Oddaj v kuhinjo") }
            }
            // Next kitchen status the line can be advanced to, if any.
            val nextStatus = mapOf(
                "sent" to "preparing",
                "preparing" to "ready",
                "ready" to "served",
            )[line.text("lineStatus")]
            // Only "sent", "preparing" and "ready" map to a next status. Served or any other
            // status gives null and no button. For example, "preparing" yields "ready" and a
            // button labelled "Označi PRIPRAVLJENO".
            if (nextStatus != null) {
                // Passes the mapped next status as status. The label lambda is invoked immediately
                // to pick the Slovene word for that status, upper-casing any other value.
                OutlinedButton(
                    onClick = {
                        sendAction(
                            mode = state,
                            baseUrl = writeUrl(line, writable),
                            busy = busy,
                            readbackSeen = readbackSeen,
                            readbackKey = key,
                            eventsUrl = events,
                            api = api,
                            vm = vm,
                            selectedWorkplaceId = selected,
                            customer = customer,
                            station = station,
                            point = point,
                            guests = guests,
                            method = method,
                            link = link,
                            data = data,
                            scope = scope,
                            error = error,
                            deviceId = vm::readDeviceId.get(),
                            requestKey = writeKey("ORDER_LINE_UPDATE"),
                            headersJson = line,
                            status = nextStatus,
                        )
                    },
                    enabled = !busy.value,
                ) { Text(
                    {
                        "Označi ${ when (nextStatus) {
                            "preparing" -> "PRIPRAVLJAMO"
                            "ready" -> "PRIPRAVLJENO"
                            "served" -> "PODANO"
                            else -> nextStatus.uppercase()
                        } }"
                    }(),
                ) }
            }
            // Does not write anything itself. It sets confirmation to the title "Storno hoda" and
            // a jr payload built from the line's workplaceId, the line id as originOrderLineId,
            // and dirQuickCancelReason. It appears for every active, writable, non-voided line,
            // including served ones.
            TextButton(
                onClick = {
                    confirmation.value =
                        "Storno hoda" to
                            jr(
                                "workplaceId" to line.long("workplaceId"),
                                "originOrderLineId" to line.long("id"),
                                "reason" to dirQuickCancelReason,
                            )
                },
                enabled = !busy.value,
            ) { Text("Storniraj hod") }
        }
    }
}
