/*
 * Emits one lazy-list card per JSON entry. Each card renders its entry with PurchaseItemContent
 * and sends clicks to purchaseItemClick, which also gets the shared confirmDelegate holder.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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

/** A confirmation waiting in the screen's dialog: its question and the action that runs on "Zavrzi". */
internal typealias PurchaseDraft = Pair<String, () -> Unit>

/** Opens the clicked document, after the discard question when the editor holds unsaved changes. */
internal fun purchaseItemClick(workspace: PurchaseWorkspace, item: JSONObject, state: DirState, scope: CoroutineScope, api: DirApi, session: Session, confirm: MutableState<PurchaseDraft?>) {
    purchaseScreenDiscardThen(workspace, confirm) { purchaseScreenRequest(workspace, state, scope, api, session) { workspace.open(item.long("id")) } }
}

@Composable
private fun PurchaseItemContent(item: JSONObject) {
    Column(Modifier.padding(12.dp)) {
        Text("PUR-${item.long("id")} · ${PurchaseContract.kinds[item.text("kind")]} · ${PurchaseContract.states[item.text("state")]}", style = MaterialTheme.typography.titleSmall)
        Text("${item.text("supplier_name")} · ${item.text("external_ref")} · ${item.text("document_date")}", style = MaterialTheme.typography.bodySmall)
    }
}
