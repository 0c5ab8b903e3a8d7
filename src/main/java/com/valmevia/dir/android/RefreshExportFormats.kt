package com.valmevia.dir.android

/**
 * Any exception from the API is wrapped in the Result, so callers never see a throw.
 */
suspend fun refreshExportFormats(model: DirViewModel): Result<List<ExportFormat>> = runCatching {
    model.api.exportFormats()
}
