/*
 * Holds all the stocktake screen state so the list content can be passed as a
 * LazyListScope-to-Unit function, which is the type of a lazy list's content lambda. Invoking it
 * passes the stocktake, shared mutable states, coroutine scope, api, dirState, view and context to
 * stocktakeListContent in constructor order, with the receiving list scope added last.
 */
package com.valmevia.dir.android

import android.content.Context
import android.view.View
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class StocktakeListContent(
    private val stocktake: Stocktake,
    private val warehouse: MutableState<String>,
    private val draft: MutableState<Stocktake?>,
    private val saved: MutableState<Stocktake?>,
    private val writable: Boolean,
    private val warehouses: MutableState<List<JSONObject>>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val documents: MutableState<List<JSONObject>>,
    private val tracked: MutableState<List<JSONObject>>,
    private val error: MutableState<String?>,
    private val mustResave: MutableState<Boolean>,
    private val dirState: DirState,
    private val view: View,
    private val context: Context,
    private val pendingItem: MutableState<JSONObject?>,
    private val loading: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    /**
     * The arguments are positional, so any change to stocktakeListContent's parameter order must
     * be made here too.
     */
    override fun invoke(listScope: LazyListScope) { stocktakeListContent(
        stocktake,
        warehouse,
        draft,
        saved,
        writable,
        warehouses,
        busy,
        scope,
        api,
        documents,
        tracked,
        error,
        mustResave,
        dirState,
        view,
        context,
        pendingItem,
        loading,
        listScope,
    ) }
}
