/*
 * Immutable stock valuation result: method, label, cents totals and per-item entries.
 */
package com.valmevia.dir.android

data class StockOverview(
    val method: String = "",
    val methodLabel: String = "",
    val totalCents: Long = 0L,
    val items: List<StockItem> = emptyList(),
    val negativeStockVarianceCents: Long = 0L,
)
