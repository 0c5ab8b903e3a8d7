/*
 * Fetches invoice settings from the API; any exception reaches the caller.
 */
package com.valmevia.dir.android

suspend fun refreshSettings(model: DirViewModel): InvoiceSettings = model.api.settings()
