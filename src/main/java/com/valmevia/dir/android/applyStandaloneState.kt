/*
 * Replaces the view-model state in a single copy with standalone data that has already been read,
 * and marks loading as finished. The fiscal status carries a fixed message rather than a
 * verification result.
 */
package com.valmevia.dir.android

internal fun DirViewModel.applyStandaloneState(
    invoices: List<Invoice>,
    partners: List<Partner>,
    items: List<CatalogueItem>,
    stats: DashboardStats,
    settings: InvoiceSettings,
    localSummary: LocalDataSummary,
    passes: List<AccessPass>
) {
    // The same settings object fills both invoiceSettings and standaloneInvoiceSettings, and
    // vatRegistered is read from it.
    state = state.copy(
        loading = false,
        invoices = invoices,
        partners = partners,
        catalogue = items,
        stats = stats,
        furs = FursStatus(message = "Samostojni profil trenutno izdaja račune brez davčnega potrjevanja."),
        vatRegistered = settings.sellerVatRegistered,
        invoiceSettings = settings,
        standaloneInvoiceSettings = settings,
        localDataSummary = localSummary,
        outputSettings = loadOutputSettings(OperatingMode.Standalone),
        accessPasses = passes
    )
}
