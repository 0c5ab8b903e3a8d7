/*
 * Returns the FlowRow content lambda for the purchase footer. Reload runs workspace.reload through
 * purchaseScreenRequest and is enabled only when the workspace is not busy and pending is null.
 * New document appears only when the boot flag canPrepare is true, and Close appears only when an
 * editor exists. Both depend on workspace.unlocked and wrap their request in
 * purchaseScreenDiscardThen with the shared confirm state.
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

@OptIn(ExperimentalLayoutApi::class)
// Footer actions; the document actions ask to discard unsaved edits first.
internal fun purchaseFooter(
    workspace: PurchaseWorkspace,
    state: DirState,
    scope: CoroutineScope,
    api: DirApi,
    session: Session,
    confirm: MutableState<Pair<String, () -> Unit>?>,
): @Composable FlowRowScope.() -> Unit = {
    OutlinedButton(
        onClick = { purchaseScreenRequest(workspace, state, scope, api, session) { workspace.reload() } },
        enabled = !workspace.busy && workspace.pending == null,
    ) { Text("Reload") }
    val boot = workspace.boot
    if (boot?.bool("canPrepare") == true) Button(
        onClick = {
            purchaseScreenDiscardThen(workspace, confirm) {
                // The request is built inside the callback, so workspace.newDocument starts only
                // if purchaseScreenDiscardThen invokes that callback.
                purchaseScreenRequest(workspace, state, scope, api, session) { workspace.newDocument() }
            }
        },
        enabled = workspace.unlocked,
    ) { Text("New document") }
    if (workspace.editor != null) OutlinedButton(
        onClick = {
            purchaseScreenDiscardThen(workspace, confirm) {
                // Like New document, workspace.close is requested only from within the callback
                // given to purchaseScreenDiscardThen.
                purchaseScreenRequest(workspace, state, scope, api, session) { workspace.close() }
            }
        },
        enabled = workspace.unlocked,
    ) { Text("Close") }
}
