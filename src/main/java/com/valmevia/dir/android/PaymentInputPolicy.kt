package com.valmevia.dir.android

import java.math.BigDecimal

object PaymentInputPolicy {
    /** Parses a strictly positive decimal amount with at most two decimals, without binary-float rounding. */
    fun cents(text: String): Long? =
        runCatching {
            val amount = text.trim().replace(',', '.').toBigDecimalOrNull() ?: return null
            if (amount <= BigDecimal.ZERO || amount.scale() > 2) return null
            // longValueExact throws on overflow, which runCatching turns into null; "12,5" gives
            // 1250.
            amount.movePointRight(2).longValueExact()
        }.getOrNull()
}
