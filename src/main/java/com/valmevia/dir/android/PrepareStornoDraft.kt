/*
 * Prepares an offline storno draft from the given invoice's id.
 */
package com.valmevia.dir.android

internal suspend fun DirViewModel.prepareStornoDraft(invoice: Invoice): Invoice = offline.prepareStorno(invoice.id)
