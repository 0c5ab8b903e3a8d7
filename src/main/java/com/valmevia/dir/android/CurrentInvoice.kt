/*
 * Loads an invoice by id, throwing IllegalStateException when none is stored.
 */
package com.valmevia.dir.android

internal suspend fun DirViewModel.currentInvoice(id: Long): Invoice =
    offline.invoice(id) ?: error("Dokumenta ni.")
