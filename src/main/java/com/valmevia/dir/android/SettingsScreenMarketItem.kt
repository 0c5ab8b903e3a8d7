/*
 * Renders a market selector showing the state's current market and sending choices to the view
 * model.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Settings list item for choosing the market. */
internal class SettingsScreenMarketItem(
    private val state: DirState,
    private val model: DirViewModel,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        val market = state.market
        // Kept across recompositions, rebuilt only if model changes.
        val onSelect = remember(model) { SelectMarketFunction(model) }
        MarketSelector(selected = market, onSelect = onSelect)
    }
}
