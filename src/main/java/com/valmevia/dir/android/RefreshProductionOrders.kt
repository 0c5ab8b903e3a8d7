package com.valmevia.dir.android

import kotlin.coroutines.cancellation.CancellationException

/**
 * Wraps API failures but cancellation in a Result, so callers must check for failure explicitly.
 */
suspend fun refreshProductionOrders(model: DirViewModel): Result<List<ProductionOrder>> = runCatching {
    model.api.productionOrders()
}.onFailure { if (it is CancellationException) throw it }
