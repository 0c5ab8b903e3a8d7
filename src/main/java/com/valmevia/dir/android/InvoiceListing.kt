/*
 * Pairs a list of invoices with a list of premise devices.
 */
package com.valmevia.dir.android

data class InvoiceListing(
    val invoices: List<Invoice>,
    val premiseDevices: List<PremiseDevice>,
)
