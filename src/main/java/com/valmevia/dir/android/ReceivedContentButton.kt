/*
 * Renders a Discard text button that clears the discard flag and hands the purge to
 * receivedContentRun together with busy, error, conflict, contextRecovery and pending. The click
 * handler is remembered keyed only on scope, api and session. It therefore keeps the state holders
 * captured at first composition until one of those keys changes.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun ReceivedContentButton(
    scope: CoroutineScope,
    api: DirApi,
    session: Session,
    discard: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    doc: MutableState<JSONObject?>,
    baseline: MutableState<Long>,
    categories: MutableState<List<String>>,
    note: MutableState<String>,
    expenseGroup: MutableState<String>,
    recovery: MutableState<String>,
    conflict: MutableState<Boolean>,
    error: MutableState<String>,
    history: MutableState<List<JSONObject>>,
    supplier: MutableState<String>,
    busy: MutableState<Boolean>,
    contextRecovery: MutableState<Boolean>
) {
    // Closes the dialog and discards the pending intake, then reloads the current document
    val onClick: () -> Unit = remember(scope, api, session) {
        {
            // The flag is cleared before the purge is handed off, so the dialog closes at once
            // whatever the purge's outcome.
            discard.value = false
            // The purge is passed as the block to receivedContentRun rather than called directly.
            receivedContentRun(scope, busy, error, api, session, conflict, contextRecovery, pending) {
                receivedContentPurge(
                    api,
                    session,
                    pending,
                    doc,
                    baseline,
                    categories,
                    note,
                    expenseGroup,
                    recovery,
                    conflict,
                    error,
                    history,
                    supplier
                )
            }
        }
    }
    TextButton(onClick = onClick) {
        Text("Discard")
    }
}
