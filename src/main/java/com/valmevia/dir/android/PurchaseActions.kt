/*
 * Builds the FlowRow content for the in-progress purchase actions. Recover is always shown, and
 * Retry is added only when intent.absent is true. Both buttons send their workspace call through
 * purchaseScreenRequest with the same arguments, and both are disabled while workspace.busy is
 * set.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalLayoutApi::class)
// Row of recovery actions shown while a purchase is in progress.
internal fun purchaseActions(
    workspace: PurchaseWorkspace,
    state: DirState,
    scope: CoroutineScope,
    api: DirApi,
    session: Session,
    intent: PurchaseIntent,
): @Composable FlowRowScope.() -> Unit = {
    OutlinedButton(
        onClick = { purchaseScreenRequest(workspace, state, scope, api, session) { workspace.recover() } },
        enabled = !workspace.busy,
    ) { Text("Recover") }
    if (intent.absent) {
        // When intent.absent is false, Retry is never composed and the row holds Recover alone.
        Button(
            onClick = { purchaseScreenRequest(workspace, state, scope, api, session) { workspace.retry() } },
            enabled = !workspace.busy,
        ) { Text("Retry") }
    }
}
