/*
 * Draws one full-width button for the item at the given index, labelled by ItemLabel. Each click
 * builds a new ItemAction from the shared stocktake states and invokes it at once, so no action
 * object is kept between clicks.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class StocktakeItemButtons(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val draftState: MutableState<Stocktake?>,
    private val savedState: MutableState<Stocktake?>,
    private val busyState: MutableState<Boolean>,
    private val mustResaveState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every entry reaching this index must be a JSONObject. Any other type throws
        // ClassCastException, and an index out of range throws before the cast.
        val item = items[index] as JSONObject
        // Because the busy state is read during composition, the button's enabled flag follows
        // changes to busyState.
        val enabled = !stocktakeBusy(busyState)
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            onClick = { request(scope, busyState, errorState, mustResaveState, LoadStocktake(api, item, draftState, savedState, mustResaveState)) },
        ) { StocktakeDocumentLabel(item) }
    }
}
