/*
 * Holds one partner as an immutable value, and its defaults give a Slovenian company with eight
 * payment days and no invoices.
 */
package com.valmevia.dir.android

/**
 * isSupplier defaults to null, so an unset flag stays distinct from false.
 */
data class Partner(
    val id: Long = 0,
    val kind: String = "company",
    val name: String = "",
    val contactName: String = "",
    val email: String = "",
    val phone: String = "",
    val address: String = "",
    val postal: String = "",
    val city: String = "",
    val country: String = "Slovenija",
    val countryCode: String = "SI",
    val taxNo: String = "",
    val vatId: String = "",
    val vatRegistered: Boolean = false,
    val registrationNo: String = "",
    val iban: String = "",
    val defaultPaymentDays: Int = 8,
    val archived: Boolean = false,
    val invoiceCount: Int = 0,
    val billedCents: Long = 0,
    val isSupplier: Boolean? = null,
)
