/*
 * Holds everything the portal POS list needs so the list can be passed around as a single
 * LazyListScope builder. Calling it sends all 26 captured values, plus the scope it is given, to
 * buildPortalPosList. The MutableState and MutableLongState holders are shared, so changes made
 * through them show up on later calls. writable and expanded are plain Booleans fixed when the
 * object is built, so a changed flag needs a new instance.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PortalPosListLambda(
    private val summary: JSONObject,
    private val writable: Boolean,
    private val detail: JSONObject,
    private val lines: List<*>,
    private val state: DirState,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val key: String,
    private val orders: List<*>,
    private val selected: MutableLongState,
    private val busy: MutableState<Boolean>,
    private val customer: MutableState<String>,
    private val station: MutableState<String>,
    private val point: MutableState<String>,
    private val expanded: Boolean,
    private val guests: MutableState<String>,
    private val events: PortalEvents,
    private val vm: DirViewModel,
    private val method: MutableState<String>,
    private val link: MutableState<String>,
    private val note: MutableState<String>,
    private val readbackSeen: MutableLongState,
    private val course: MutableState<String>,
    private val error: MutableState<String>,
    private val data: MutableState<JSONObject?>,
    private val stage: MutableState<String>
) : (LazyListScope) -> Unit {
    /**
     * Arguments follow the constructor order, with the list scope last. Many neighbours share a
     * type, so swapping two would still compile.
     */
    override fun invoke(p1: LazyListScope) = buildPortalPosList(summary, writable, detail, lines, state, scope, api, key, orders, selected, busy, customer, station, point, expanded, guests, events, vm, method, link, note, readbackSeen, course, error, data, stage, p1)
}
