/*
 * Renders one received item as a full-width elevated card whose body is drawn by
 * ReceivedItemCardContent. The card keeps no state of its own. It passes on the item at the given
 * index along with the caller's coroutine scope, API client, session and many MutableState
 * holders, so changes made inside the card are written straight back to screen state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ReceivedItemCard(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val doc: MutableState<DeviceDocument?>,
    private val baseline: MutableState<String>,
    private val categories: MutableState<List<Category>>,
    private val note: MutableState<String>,
    private val expenseGroup: MutableState<String>,
    private val recovery: MutableState<List<QueuedCapture>>,
    private val conflict: MutableState<String>,
    private val error: MutableState<String>,
    private val history: MutableState<List<JSONObject>>,
    private val supplier: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val contextRecovery: MutableState<List<PendingDeviceContextSave>>,
    private val pending: MutableState<PendingSave?>,
    private val workflowLocked: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when the index is out of range, so items must be the same list the
        // lazy list was sized from.
        ElevatedCard(Modifier.fillMaxWidth(), content = ReceivedItemCardContent(
            item = items[index],
            scope = this.scope,
            api = api,
            session = session,
            doc = doc,
            baseline = baseline,
            categories = categories,
            note = note,
            expenseGroup = expenseGroup,
            recovery = recovery,
            conflict = conflict,
            error = error,
            history = history,
            supplier = supplier,
            busy = busy,
            contextRecovery = contextRecovery,
            pending = pending,
            workflowLocked = workflowLocked,
        ))
    }
}
