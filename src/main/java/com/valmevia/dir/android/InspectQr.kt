/*
 * Sorts a scanned QR value into one of three cases. Values carrying a pass token go to the access
 * pass lookup. Other values are checked against trusted import links and invoice download links.
 * Only invoice links start a network PDF check, which the loading flag shows while it runs.
 */
package com.valmevia.dir.android

internal suspend fun DirViewModel.inspectScannedQr(value: String, ready: (AccessPass?, QrInspection?) -> Unit) {
    if (AccessPassPolicy.tokenFromQr(value) != null) {
        // A pass token never produces an inspection, so the callback gets null for it.
        findAccessPass(value) { pass -> ready(pass, null) }
        return
    }
    // Values that are not invoice links get a verdict at once, with no network call.
    if (!DirApi.isTrustedInvoiceDownload(value)) {
        val isTrustedImport = DirApi.isTrustedImportUrl(value)
        ready(
            null,
            QrInspection(
                isTrustedImport,
                title = if (isTrustedImport) "Veljavna uvozna koda dIR" else "Neznana QR koda",
                message = if (isTrustedImport) {
                    "Koda je vezana na uradni e-SLOG/JSON dokument dIR 365."
                } else {
                    "Koda ni prepustnica tega telefona niti zaupanja vredna povezava računa dIR."
                },
            ),
        )
        return
    }
    // loading stays true only while the PDF check runs; error is cleared first so an earlier message
    // does not linger.
    state = state.copy(loading = true, error = null)
    // An exception during the check does not escape; the value is treated as untrusted and the
    // callback still runs.
    val trusted = runCatching { api.verifyPublicInvoicePdf(value) }.getOrDefault(false)
    state = state.copy(loading = false)
    ready(
        null,
        QrInspection(
            trusted,
            title = if (trusted) "Veljaven račun dIR" else "Računa ni mogoče potrditi",
            message = if (trusted) {
                "Koda je na uradnem naslovu dIR 365 in vrne veljaven PDF dokument."
            } else {
                "Koda je potekla, preklicana ali ne vrne veljavnega PDF računa."
            },
        ),
    )
}
