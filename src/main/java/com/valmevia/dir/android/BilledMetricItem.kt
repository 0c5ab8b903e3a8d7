/*
 * Fills a lazy-grid item with a full-width metric card whose value is stats.billedCents passed
 * through eur.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyGridItemScope.BilledMetricItem(state: DirState) {
    MetricCard("Zaračunano", eur(state.stats.billedCents), Modifier.fillMaxWidth())
}
