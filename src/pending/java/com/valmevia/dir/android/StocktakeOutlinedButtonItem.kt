/*
 * Draws one full-width outlined button for each JSON item, with its label taken from the item
 * through via. The button is disabled while busyState is true. Clicks go to OutlinedButtonClick,
 * which is given the api, the item, the coroutine scope, and the draft, saved, busy, resave and
 * error states.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class StocktakeOutlinedButtonItem(
    private val items: List<JSONObject>,
    private val coroutineScope: CoroutineScope,
    private val api: DirApi,
    private val draftState: MutableState<StocktakeDraft?>,
    private val savedState: MutableState<Stocktake?>,
    private val busyState: MutableState<Boolean>,
    private val mustResaveState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        OutlinedButton(
            enabled = !busyState.value,
            onClick =
                OutlinedButtonClick(
                    api, item, draftState, savedState, mustResaveState, coroutineScope, busyState, errorState
                ),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(via(item))
        }
    }
}
