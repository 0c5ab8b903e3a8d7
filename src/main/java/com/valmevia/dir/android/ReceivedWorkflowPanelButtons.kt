/*
 * Renders two outlined buttons in a flow row, each of which starts one workflow action through the
 * shared run helper. Both pass the same busy, message, pending and recovery state, so the two
 * actions report results and lock the panel in the same way. The buttons share one enabling rule:
 * eligible, not busy, not blocked and nothing pending.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable internal fun FlowRowScope.ReceivedWorkflowPanelButtons(scope: CoroutineScope, recoveryRequired: () -> Unit, api: DirApi, session: Session, candidates: MutableState<List<JSONObject>>, id: String, selected: MutableState<JSONObject?>, eligible: Boolean, blocked: Boolean, message: MutableState<String>, busy: MutableState<Boolean>, pending: MutableState<JSONObject?>) {
    // Remembering the lambda keeps the same instance across recompositions until one of the listed
    // keys changes.
    val firstClick = remember(scope, recoveryRequired, api, session, candidates, id, selected) { { run(scope, busy, message, recoveryRequired, api, session, pending) { loadCandidates(api, session, id, candidates, selected, message) } } }
    OutlinedButton(onClick = firstClick, enabled = eligible && !busy.value && !blocked && pending.value == null) { Text("Preveri obveznost") }
    // The second action is wired exactly like the first, so either click disables both buttons
    // while it runs.
    val secondClick = remember(scope, recoveryRequired, api, session, candidates, id, selected) { { run(scope, busy, message, recoveryRequired, api, session, pending) { loadAllCandidates(api, session, id, candidates, selected, message) } } }
    OutlinedButton(onClick = secondClick, enabled = eligible && !busy.value && !blocked && pending.value == null) { Text("Pošlji predlog obveznosti") }
}
