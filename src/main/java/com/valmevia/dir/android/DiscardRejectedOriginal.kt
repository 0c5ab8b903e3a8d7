/*
 * Passes the id straight to the journal's discardRejected.
 */
package com.valmevia.dir.android

internal fun discardRejectedOriginal(journal: LocalOriginalJournal, id: String) = journal.discardRejected(id)
