/*
 * Holds one invoice line's inputs and derives its net, VAT and gross totals in whole cents.
 */
package com.valmevia.dir.android

import java.math.BigDecimal
import java.math.RoundingMode

data class InvoiceLine(
    val id: Long = 0,
    val description: String = "",
    val serviceCode: String = "service",
    val quantity: String = "1",
    val unit: String = "kos",
    val unitCents: Long = 0,
    val unitMills: Long? = null,
    val discountBps: Int = 0,
    val vatBps: Int = 0,
    val itemId: Long? = null,
    val priceText: String? = null,
) {
    /**
     * Any failure in InvoiceInput.netCents makes net, and so VAT and gross, zero.
     */
    val netCents: Long get() = runCatching { InvoiceInput.netCents(this) }.getOrDefault(0)
    /**
     * vatBps is basis points, rounded half-up: net 1000 at 2200 bps gives 1000*2200/10000 = 220.
     */
    val vatCents: Long get() = BigDecimal(netCents).multiply(BigDecimal(vatBps)).divide(BigDecimal(10_000)).setScale(0, RoundingMode.HALF_UP).longValueExact()
    val grossCents: Long get() = netCents + vatCents
}
