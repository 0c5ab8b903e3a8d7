package com.valmevia.dir.android

/** Amounts are whole cents in the account's currency. */
data class BankBalance(val currency: String, val currentCents: Long, val availableCents: Long)
