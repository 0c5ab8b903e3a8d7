/*
 * Holds the recipient, sender and locale for an invoice email preview.
 */
package com.valmevia.dir.android

data class InvoiceEmailPreview(val to: String, val from: String, val locale: String)
