/*
 * Reads every standalone list and setting from the offline store and builds the local summary on
 * the caller's dispatcher. It then switches to Main only to apply the state.
 */
package com.valmevia.dir.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DirViewModel.loadStandaloneData() {
    val invoices = offline.invoices()
    val partners = offline.partners()
    val catalogue = offline.catalogue()
    val stats = offline.stats()
    val settings = offline.invoiceSettings()
    // Only passes whose organisationId is 0 are kept, and the rest never reach the state.
    val passes = offline.accessPasses().filter { it.organisationId == 0L }
    val localSummary = localDataSummary(invoices, partners, catalogue, settings)
    withContext(Dispatchers.Main) {
        // A mode changed while the stores were read keeps its own state.
        if (state.mode == OperatingMode.Standalone) applyStandaloneState(invoices, partners, catalogue, stats, settings, localSummary, passes)
    }
}
