/*
 * Immutable value pairing a share URL with its expiry and invoice number.
 */
package com.valmevia.dir.android

data class InvoiceShare(val url: String, val expiresAt: String, val invoiceNumber: String)
