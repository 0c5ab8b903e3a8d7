/*
 * Fetches a bank evidence export through the API and passes it to ready, or hands any exception to
 * fail instead.
 */
package com.valmevia.dir.android

internal suspend fun DirViewModel.downloadBankEvidence(
    ready: (ExportDocument) -> Unit,
    document: BankEvidence
) {
    try {
        ready(api.bankEvidence(document))
    } catch (e: Exception) {
        fail(e)
    }
}
