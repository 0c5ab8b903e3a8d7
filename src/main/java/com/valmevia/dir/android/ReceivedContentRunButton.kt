/*
 * Shows a button that switches company and refreshes received content. A click runs
 * receivedContentSwitch as the block given to receivedContentRun, which also receives the busy,
 * error, conflict, context-recovery and pending holders. The button stays disabled while the busy
 * state reads true.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun LazyItemScope.ReceivedContentRunButton(
    scope: CoroutineScope,
    api: DirApi,
    session: Session,
    rights: MutableState<Set<String>>,
    doc: MutableState<JSONObject?>,
    pending: MutableState<JSONObject?>,
    baseline: MutableState<Long>,
    categories: MutableState<List<String>>,
    note: MutableState<String>,
    expenseGroup: MutableState<String>,
    recovery: MutableState<String>,
    conflict: MutableState<Boolean>,
    error: MutableState<String>,
    history: MutableState<List<JSONObject>>,
    supplier: MutableState<String>,
    search: MutableState<String>,
    filter: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    sort: MutableState<String>,
    pageSize: MutableState<String>,
    appliedQuery: MutableState<JSONObject>,
    page: MutableState<JSONObject?>,
    cursor: MutableState<String?>,
    contextRecovery: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // The handler is rebuilt only when scope, api or session changes. The state holders it
    // captures are read at click time, so the switch uses the values current at that moment.
    val onClick = remember(scope, api, session) {
        {
            receivedContentRun(
                scope, busy, error, api, session, conflict, contextRecovery, pending
            ) {
                // Every query and document holder is passed on, because the switch decides only
                // after the org change whether to reload a document or relist.
                receivedContentSwitch(
                    api, session, rights, doc, pending, baseline, categories, note, expenseGroup, recovery,
                    conflict, error, history, supplier, search, filter, dateFrom, dateTo, sort, pageSize,
                    appliedQuery, page, cursor, contextRecovery
                )
            }
        }
    }
    // The enabled state is recomputed on each recomposition from busy. A click made while a run is
    // in progress is therefore ignored until busy turns false.
    OutlinedButton(onClick = onClick, enabled = !receivedContentBusy(busy)) {
        Text("Switch company and refresh")
    }
}
