package com.valmevia.dir.android

/**
 * Wraps API failures in a Result, so callers must check for failure explicitly.
 */
suspend fun refreshProductionOrders(model: DirViewModel): Result<List<ProductionOrder>> = runCatching {
    model.api.productionOrders()
}
