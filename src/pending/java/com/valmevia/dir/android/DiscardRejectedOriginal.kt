/*
 * Passes the id straight to the journal's discardRejected.
 */
package com.valmevia.dir.android

private fun discardRejectedOriginal(journal: LocalOriginalJournal, id: String) = journal.discardRejected(id)
