/*
 * Places MarketSelector in a login list item, passing it the current market and the callback that
 * receives a new choice.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LoginMarketSelectorItem(
    private val market: DirMarket,
    private val onMarket: (DirMarket) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        MarketSelector(
            market,
            onMarket,
            true
        )
    }
}
