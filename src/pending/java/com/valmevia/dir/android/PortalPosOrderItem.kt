/*
 * Wraps one order from a list in an elevated card for a lazy list. It passes every shared state
 * and service it holds, unchanged, to the card content that draws it.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class PortalPosOrderItem(
    private val items: List<JSONObject>,
    private val active: Boolean,
    private val writable: Boolean,
    private val root: JSONObject,
    private val state: DirState,
    private val scope: CoroutineScope,
    private val key: String,
    private val selected: MutableLongState,
    private val events: PortalEvents,
    private val api: DirApi,
    private val customer: MutableState<String>,
    private val station: MutableState<String>,
    private val point: MutableState<String>,
    private val guests: MutableState<String>,
    private val method: MutableState<String>,
    private val vm: DirViewModel,
    private val busy: MutableState<Boolean>,
    private val readbackSeen: MutableLongState,
    private val link: MutableState<String?>,
    private val data: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val confirmation: MutableState<Pair<String, JSONObject>?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, so the lazy list's item count has to equal items.size,
        // or this line throws.
        val order = items[index]
        // A new card-content object is built on each recomposition and invoked with the card's
        // column scope as its receiver. Any state change therefore lives only in the passed
        // MutableState holders.
        ElevatedCard(modifier = Modifier.fillMaxWidth()) { PortalPosCardContent(order = order, active = active, writable = writable, root = root, state = state, scope = scope, key = key, selected = selected, events = events, api = api, customer = customer, station = station, point = point, guests = guests, method = method, vm = vm, busy = busy, readbackSeen = readbackSeen, link = link, data = data, error = error, confirmation = confirmation)(this) }
    }
}
