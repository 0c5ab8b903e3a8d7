package com.valmevia.dir.android

import kotlin.coroutines.cancellation.CancellationException

/**
 * Any exception from the API call, except cancellation, is captured as a failed Result instead
 * of thrown.
 */
suspend fun DirViewModel.fetchStockOverview(): Result<StockOverview> =
    runCatching { api.stockOverview() }.onFailure { if (it is CancellationException) throw it }
