/*
 * Fills a lazy-grid item with a full-width card for stats.openCents via eur.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyGridItemScope.OpenMetricItem(state: DirState) {
    // The last argument is true only for positive openCents, so zero passes false.
    MetricCard(
        "Odprto",
        eur(state.stats.openCents),
        Modifier.fillMaxWidth(),
        state.stats.openCents > 0L,
    )
}
