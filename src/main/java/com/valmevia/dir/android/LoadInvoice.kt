/*
 * Loads an offline invoice by its id and throws when it is missing.
 */
package com.valmevia.dir.android

private suspend fun DirViewModel.loadInvoice(id: Long): Invoice = offline.invoice(id) ?: error("Dokumenta ni.")
