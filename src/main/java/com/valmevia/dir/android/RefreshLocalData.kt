/*
 * Reads offline invoices, partners, catalogue and settings, then returns those settings paired
 * with a summary built from all four.
 */
package com.valmevia.dir.android

fun refreshLocalData(model: DirViewModel): Pair<InvoiceSettings, LocalDataSummary> {
    val invoices = model.offline.invoices()
    val partners = model.offline.partners()
    val catalogue = model.offline.catalogue()
    val settings = model.offline.invoiceSettings()
    return settings to model.localDataSummary(invoices, partners, catalogue, settings)
}
