package com.valmevia.dir.android

/**
 * The document types an export can be limited to ("Tip poročila" on Izvozi); value is the docType
 * that ReportFilters sends, "all" for every type.
 */
enum class ReportType(val value: String, val label: String) {
    All("all", "Vsi dokumenti"),
    Invoice("invoice", "Računi"),
    AdvanceInvoice("advance_invoice", "Avansni računi"),
    CreditNote("credit_note", "Dobropisi"),
}
