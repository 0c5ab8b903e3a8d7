/*
 * Holds an invoice-linked access pass and, for parking, derives the unpaid surcharge from entry or
 * close time, included minutes, hourly rate and prior payments.
 */
package com.valmevia.dir.android

import kotlin.math.ceil

data class AccessPass(
    val id: Long = 0,
    val token: String,
    val organisationId: Long = 0,
    val invoiceId: Long,
    val invoiceNumber: String,
    val kind: AccessPassKind,
    val title: String,
    val holder: String,
    val email: String = "",
    val licensePlate: String = "",
    val state: AccessPassState = AccessPassState.New,
    val createdAt: Long = System.currentTimeMillis(),
    val enteredAt: Long = 0,
    val breakStartedAt: Long = 0,
    val closedAt: Long = 0,
    val reentries: Int = 0,
    val includedMinutes: Int = 0,
    val extraHourCents: Long = 0,
    val paidExtraCents: Long = 0,
    val surchargeInvoiceNumber: String = ""
) {
    val qrValue: String get() = "dir://pass/$token"

    // Parking time beyond the included minutes is billed per started hour, minus what was already paid.
    fun extraDueCents(now: Long = System.currentTimeMillis()): Long {
        if (kind != AccessPassKind.Parking || enteredAt <= 0 || extraHourCents <= 0) return 0
        // A closed pass is billed up to closedAt; an open one up to now.
        val end = closedAt.takeIf { it > 0 } ?: now
        // Started minutes count as whole, e.g. 61 seconds gives 2; a clock earlier than entry
        // gives 0.
        val actualMinutes = ceil((end - enteredAt).coerceAtLeast(0) / 60_000.0).toLong()
        val billableMinutes = (actualMinutes - includedMinutes).coerceAtLeast(0)
        // Example: 125 minutes with 60 included gives 65 billable, so 2 hours are charged.
        val extraHours = ceil(billableMinutes / 60.0).toLong()
        return (extraHours * extraHourCents - paidExtraCents).coerceAtLeast(0)
    }
}
