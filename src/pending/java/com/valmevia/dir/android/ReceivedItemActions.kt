/*
 * Draws an outlined action button for one received item in a lazy list. Its click handler is a
 * ReceivedItemRetryAction built from the item and shared screen state. Its label comes from
 * ReceivedItemButtonLabel.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ReceivedItemActions(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val d: JSONObject,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val conflict: MutableState<String>,
    private val contextRecovery: MutableState<List<PendingDeviceContextSave>>,
    private val pending: MutableState<PendingSave?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // remember reuses the same action across recompositions and builds a new one only when
        // scope, api, session, d, item or context changes; the MutableState fields are not keys.
        val key = remember(this.scope, api, session, d, item, context) {
            ReceivedItemRetryAction(
                api = api,
                session = session,
                d = d,
                item = item,
                context = context,
                scope = this.scope,
                busy = busy,
                error = error,
                conflict = conflict,
                contextRecovery = contextRecovery,
                pending = pending,
            )
        }
        OutlinedButton(
            onClick = key,
            enabled = !busy.value,
            content = ReceivedItemButtonLabel(item),
        )
    }
}
