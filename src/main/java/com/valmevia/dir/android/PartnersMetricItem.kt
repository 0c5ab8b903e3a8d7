/*
 * Fills a lazy-grid item with a full-width metric card showing stats.partners as its toString
 * text, rather than through eur.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyGridItemScope.PartnersMetricItem(state: DirState) {
    MetricCard("Stranke", state.stats.partners.toString(), Modifier.fillMaxWidth())
}
