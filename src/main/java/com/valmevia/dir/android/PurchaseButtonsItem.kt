/*
 * Adds one lazy-list row of paging buttons. Each button passes purchaseScreenRequest the
 * workspace, state, scope, api and session it got, along with a lambda that calls workspace.page.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Paging buttons: the first page always, the next page only while the boot data carries a cursor. */
@OptIn(ExperimentalLayoutApi::class)
internal fun LazyListScope.purchaseButtonsItem(
    workspace: PurchaseWorkspace,
    state: DirState,
    scope: CoroutineScope,
    api: DirApi,
    session: Session,
) {
    item {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed on the five inputs, so the same click lambda is reused across recompositions
            // until one of them changes.
            val onFirstClick = remember(workspace, state, scope, api, session) {
                { purchaseScreenRequest(workspace, state, scope, api, session) { workspace.page() } }
            }
            OutlinedButton(onClick = onFirstClick, enabled = workspace.unlocked) { Text("First") }
            // Copied into a local so the null check below can smart-cast it.
            val boot = workspace.boot
            // isNull is true both when the key is absent and when it holds JSON null, so either
            // case hides Next.
            if (boot != null && !boot.isNull("nextCursor")) {
                // The lambda reads workspace.boot again at click time rather than using the local,
                // and boot is not a remember key.
                val onNextClick = remember(workspace, state, scope, api, session) {
                    { purchaseScreenRequest(workspace, state, scope, api, session) { workspace.page(workspace.boot!!.long("nextCursor")) } }
                }
                OutlinedButton(onClick = onNextClick, enabled = workspace.unlocked) { Text("Next") }
            }
        }
    }
}
