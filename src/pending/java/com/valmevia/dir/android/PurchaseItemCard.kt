/*
 * Emits one lazy-list card per JSON entry. Each card renders its entry with PurchaseItemContent
 * and sends clicks to purchaseItemClick, which also gets the shared confirmDelegate holder.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** One clickable card per purchase entry; clicks are only enabled while the workspace is unlocked. */
internal fun LazyListScope.purchaseItemCards(
    items: List<JSONObject>,
    workspace: PurchaseWorkspace,
    state: DirState,
    scope: CoroutineScope,
    api: DirApi,
    session: Session,
    confirmDelegate: MutableState<PurchaseDraft?>,
) {
    // Without a key argument, rows are identified by position. Because item is among the remember
    // keys, each card's lambda stays bound to its own entry.
    items(items) { item ->
        val onClick = remember(workspace, state, scope, api, session, item) {
            { purchaseItemClick(workspace, item, state, scope, api, session, confirmDelegate) }
        }
        OutlinedCard(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = workspace.unlocked,
        ) {
            PurchaseItemContent(item)
        }
    }
}
