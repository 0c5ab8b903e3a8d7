/*
 * Draws the footer of a stocktake screen as a set of buttons. Which buttons appear depends on four
 * things: whether the stocktake is posted, whether it is writable, whether it has a stored id
 * above zero, and whether it equals the last saved copy. Most buttons build an action object from
 * the shared states on each recomposition and pass it, with the busy, error and must-resave
 * states, to requestStocktake from their click handler. Every button is disabled while
 * stocktakeBusy reports the busy state. The class keeps no state of its own, and all it reads
 * lives in the MutableState fields the caller passes in.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StocktakeFooterButtons(
    private val current: Stocktake,
    private val writable: Boolean,
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val draftState: MutableState<Stocktake?>,
    private val savedState: MutableState<Stocktake?>,
    private val context: Context,
    private val dirState: DirState,
    private val mustResaveState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val confirmPostState: MutableState<Boolean>,
    private val confirmLeaveState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The whole editing block is skipped for posted or read-only stocktakes, which leaves only
        // the PDF and back buttons.
        if (!current.posted && writable) {
            // This button needs both a pending re-save and a stored id, so a new draft with an id
            // of 0 or less never shows it.
            if (stocktakeMustResave(mustResaveState) && current.id > 0) {
                val saving = SaveAndPostAction(api, current, draftState, savedState, mustResaveState)
                OutlinedButton(onClick = { requestStocktake(scope, busyState, errorState, mustResaveState, saving) }, enabled = !stocktakeBusy(busyState)) { Text("Shrani in označi kot pregledano") }
            }
            val posting = PostAction(current, api, draftState, savedState, mustResaveState)
            Button(onClick = { requestStocktake(scope, busyState, errorState, mustResaveState, posting) }, enabled = !stocktakeBusy(busyState)) { Text("Pošlji inventuro") }
            // Posting is offered only for a stored stocktake that matches the last save and needs no re-save.
            if (current.id > 0 && current == stocktakeSaved(savedState) && !stocktakeMustResave(mustResaveState)) {
                // This button starts no request itself: it only sets confirmPostState to true.
                OutlinedButton(onClick = { setConfirmPost(confirmPostState, true) }, enabled = !stocktakeBusy(busyState)) { Text("Pošlji v knjiženje") }
            } else {
                // This hint replaces the button whenever the check fails, for example when the id
                // is 0, the draft differs from the saved copy, or a re-save is pending.
                Text("Pred knjiženjem ponovno shranite in preglejte količine ter vrednosti.")
            }
        }
        // PDF sharing uses the same stored-and-unchanged test but ignores the posted, writable and
        // must-resave flags, so a posted stocktake can still be shared.
        if (current.id > 0 && current == stocktakeSaved(savedState)) {
            val sharing = ShareAction(context, current, dirState)
            OutlinedButton(onClick = { requestStocktake(scope, busyState, errorState, mustResaveState, sharing) }, enabled = !stocktakeBusy(busyState)) { Text("PDF") }
        }
        val leaving = LeaveAction(busyState, draftState, savedState, confirmLeaveState)
        // The leave action is passed straight as onClick, so it runs without requestStocktake and
        // without touching the error state.
        TextButton(onClick = leaving, enabled = !stocktakeBusy(busyState)) { Text("Nazaj") }
    }
}
