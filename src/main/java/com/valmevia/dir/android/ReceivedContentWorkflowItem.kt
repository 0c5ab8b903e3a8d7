/*
 * Shows the received-content workflow panel as one lazy-list item. It passes the panel the current
 * rights and a disabled flag, and wires the panel's callbacks into the shared editing, lock and
 * context-recovery state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
fun LazyItemScope.ReceivedContentWorkflowItem(
    draft: JSONObject, session: Session, api: DirApi, dirty: Boolean,
    rights: MutableState<Set<String>>, busy: MutableState<Boolean>, pending: MutableState<JSONObject?>,
    doc: MutableState<JSONObject?>, baseline: MutableState<Long>, categories: MutableState<List<String>>,
    note: MutableState<String>, expenseGroup: MutableState<String>, recovery: MutableState<String>,
    conflict: MutableState<Boolean>, workflowLocked: MutableState<Boolean>, contextRecovery: MutableState<Boolean>
) {
    // The panel is disabled when any of three things holds: a run is busy, a pending entry exists,
    // or there are unsaved edits. A bound document replaces the editing fields, and a recovery
    // request always sets the flag to true.
    ReceivedWorkflowPanel(draft, session, receivedContentRights(rights), api,
        receivedContentBusy(busy) || receivedContentPending(pending) != null || dirty,
        { bindReceivedContent(doc, baseline, categories, note, expenseGroup, recovery, conflict, it) },
        { setReceivedContentWorkflowLocked(workflowLocked, it) },
        { setReceivedContentContextRecovery(contextRecovery, true) })
}
