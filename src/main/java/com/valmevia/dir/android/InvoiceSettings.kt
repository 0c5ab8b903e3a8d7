/*
 * Holds seller identity, payment details, invoice text, numbering defaults and stock options in
 * one immutable value. Every property has a default, so a no-argument instance exists and changes
 * are made through copy().
 */
package com.valmevia.dir.android

/**
 * Data class equality compares all twenty-three properties, so changing any one setting makes two
 * instances unequal.
 */
data class InvoiceSettings(
    val sellerName: String = "",
    val sellerAddress: String = "",
    val sellerPostal: String = "",
    val sellerCity: String = "",
    val sellerCountry: String = "Slovenija",
    val sellerTaxNo: String = "",
    val sellerVatId: String = "",
    val sellerVatRegistered: Boolean = false,
    val sellerRegistrationNo: String = "",
    val sellerIban: String = "",
    val sellerBic: String = "",
    val sellerEmail: String = "",
    val sellerPhone: String = "",
    val sellerResponsiblePerson: String = "",
    val sellerVatExemptNote: String = "DDV ni obračunan v skladu s 1. odstavkom 94. člena ZDDV-1.",
    val invoiceFooterNote: String = "",
    val invoiceIntroNote: String = "",
    val invoiceDefaultDueDays: Int = 8,
    val invoiceDefaultVatBps: Int = 0,
    val invoiceNumberFormat: String = "furs",
    val invoiceYearDigits: Int = 4,
    val stockEnforceErrors: Boolean = true,
    val stockCostMethod: String = "fifo"
)
