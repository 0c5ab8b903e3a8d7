/*
 * Wraps the stocktake line at the given index in a full-width elevated card. It hands the line,
 * its index and the shared draft, busy and saved states to LineCardContent, which draws the card
 * body.
 */
package com.valmevia.dir.android

import android.view.View
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class StocktakeLineCards(
    private val items: List<Any?>,
    private val writable: Boolean,
    private val current: Stocktake,
    private val draftState: MutableState<Stocktake?>,
    private val view: View,
    private val busyState: MutableState<Boolean>,
    private val savedState: MutableState<Stocktake?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The list is untyped, so every entry used at a card index must be a StocktakeLine, or
        // this cast throws ClassCastException.
        val line = items[index] as StocktakeLine
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            StocktakeLineContent(line, writable, current, draftState, index, view, busyState, savedState)
        }
    }
}
