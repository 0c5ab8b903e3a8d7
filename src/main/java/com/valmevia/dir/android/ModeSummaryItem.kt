/*
 * Wraps ModeSummary as a lazy-grid item, handing it the whole state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.ModeSummaryItem(state: DirState) {
    ModeSummary(state)
}
