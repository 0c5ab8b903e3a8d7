/*
 * Wraps portalServiceLambda as a function object that fills a LazyListScope, so a lazy list can
 * take it as its content. The constructor captures the screen's state holders, the coroutine
 * scope, api, view model and events; each invoke passes all of them, plus the received scope, to
 * portalServiceLambda.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PortalServiceLazyListLambda(
    private val state: DirState,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val flag: Boolean,
    private val items: List<Any>,
    private val readbackSeen: MutableLongState,
    private val amount: MutableState<String>,
    private val customerId: MutableState<String>,
    private val customer: MutableState<String>,
    private val title: MutableState<String>,
    private val meeting: MutableState<String>,
    private val parking: Boolean,
    private val payload: JSONObject,
    private val rate: MutableState<String>,
    private val worker: MutableState<String>,
    private val contract: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val detail: JSONObject,
    private val model: DirViewModel,
    private val pending: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val events: PortalEvents,
    private val open: MutableState<Boolean>,
    private val dialog: MutableState<Boolean>,
    private val tab: MutableState<Int>,
    private val filter: MutableState<String>,
    private val sheet: MutableState<Boolean>,
    private val selected: MutableLongState,
    private val sort: MutableState<String>,
    private val search: MutableState<String>
) : Function1<LazyListScope, Unit> {
    /**
     * Arguments are positional and many share the type MutableState<String>, so swapping two here
     * or in the constructor still compiles but feeds the wrong field; state holders are passed
     * rather than their values, so their current contents are seen whenever portalServiceLambda
     * reads them.
     */
    override fun invoke(p1: LazyListScope) = portalServiceLambda(state, scope, api, flag, items, readbackSeen, amount, customerId, customer, title, meeting, parking, payload, rate, worker, contract, message, busy, error, detail, model, pending, notice, events, open, dialog, tab, filter, sheet, selected, sort, search, p1)
}
