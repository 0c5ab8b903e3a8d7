package com.valmevia.dir.android

/**
 * Any exception from the API call, including cancellation, is captured as a failed Result instead
 * of thrown.
 */
suspend fun DirViewModel.fetchStockOverview(): Result<StockOverview> =
    runCatching { api.stockOverview() }
