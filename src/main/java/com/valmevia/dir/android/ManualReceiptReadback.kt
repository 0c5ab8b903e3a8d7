/*
 * Pairs an invoice with a flag saying whether the receipt was recorded.
 */
package com.valmevia.dir.android

data class ManualReceiptReadback(val invoice: Invoice, val recorded: Boolean)
