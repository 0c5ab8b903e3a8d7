package com.valmevia.dir.android

import kotlin.coroutines.cancellation.CancellationException

/**
 * Any exception from the API but cancellation is wrapped in the Result.
 */
suspend fun refreshExportFormats(model: DirViewModel): Result<List<ExportFormat>> = runCatching {
    model.api.exportFormats()
}.onFailure { if (it is CancellationException) throw it }
