/*
 * Renders the row of four action buttons for one received-content entry, driven entirely by
 * Compose state holders that are passed in and shared with ReceivedContentItemContent. Three
 * buttons hand a task lambda to ReceivedContentRun together with the shared busy, error, conflict,
 * contextRecovery and pending states. The fourth button only raises the discard flag for other
 * code to act on. Every enabled condition is recomputed from those states on each recomposition,
 * so the buttons switch on and off as the shared states change.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ReceivedContentFlowContent(
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val d: JSONObject,
    private val writable: Boolean,
    private val dirty: Boolean,
    private val categories: MutableState<List<String>>,
    private val note: MutableState<String>,
    private val expenseGroup: MutableState<String>,
    private val doc: MutableState<JSONObject?>,
    private val baseline: MutableState<Long>,
    private val recovery: MutableState<String>,
    private val conflict: MutableState<Boolean>,
    private val history: MutableState<List<JSONObject>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
    private val workflowLocked: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val filter: MutableState<String>,
    private val dateFrom: MutableState<String>,
    private val dateTo: MutableState<String>,
    private val sort: MutableState<String>,
    private val pageSize: MutableState<String>,
    private val appliedQuery: MutableState<JSONObject>,
    private val page: MutableState<JSONObject?>,
    private val cursor: MutableState<String?>,
    private val discard: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on FlowRowScope, so it can only be called inside a FlowRow, where
     * it emits the buttons in a fixed order.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // Enabled only when the entry is writable, nothing is busy, locked, pending or in
        // conflict, the note is not blank, and baseline still equals the classification_revision
        // read from d. For example, a baseline of 7 against a revision of 8 keeps the button
        // disabled.
        Button(
            onClick = { receivedContentRun(scope = scope, busy = busy, error = error, api = api, session = session, conflict = conflict, contextRecovery = contextRecovery, pending = pending) { ClassifyReceivedInvoice(d, api, session, categories, note, expenseGroup, doc, baseline, recovery, conflict, history)() } },
            enabled = writable && !busy.value && !workflowLocked.value && pending.value == null && !conflict.value && baseline.value == d.long("classification_revision") && note.value.isNotBlank(),
        ) { Text("Po novem osnutku zaženi vhod") }
        // Unlike the first button, this one ignores writable, conflict and the note, but it is
        // blocked while dirty is true.
        OutlinedButton(
            onClick = {
                receivedContentRun(scope = scope, busy = busy, error = error, api = api, session = session, conflict = conflict, contextRecovery = contextRecovery, pending = pending) {
                // The draft task receives the search, filter, date, sort, page-size, query, page
                // and cursor holders in addition to the edit states, so it can write into the list
                // view's state as well.
                ReceivedContentPersistAndList(doc, api, session, baseline, categories, note, expenseGroup, error, search, filter, dateFrom, dateTo, sort, pageSize, appliedQuery, page, cursor)()
            } },
            enabled = !busy.value && !workflowLocked.value && pending.value == null && !dirty,
        ) { Text("Zaženi osnutek") }
        // Discard only sets a flag. It stays enabled with a pending value present when recovery is
        // exactly the string "conflict".
        OutlinedButton(
            onClick = { discard.value = true },
            enabled = !busy.value && !workflowLocked.value && (pending.value == null || recovery.value == "conflict"),
        ) { Text("Zavrzi osnutek") }
        // Reloading history is gated by busy alone, so it stays available while the entry is
        // locked, pending or in conflict.
        OutlinedButton(
            onClick = { receivedContentRun(scope = scope, busy = busy, error = error, api = api, session = session, conflict = conflict, contextRecovery = contextRecovery, pending = pending) { ReceivedContentLoadHistory(api, session, d, history)() } },
            enabled = !busy.value,
        ) { Text("Osveži zgodovino") }
    }

}
