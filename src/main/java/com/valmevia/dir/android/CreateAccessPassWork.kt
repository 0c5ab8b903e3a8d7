/*
 * Builds an access pass from an issued invoice, saves it on the IO dispatcher, refreshes the pass
 * list and hands the saved pass to the ready callback. The view model's state is replaced by
 * copies: loading is set before the work and cleared with a success message afterwards. Any
 * exception goes to viewModel.fail.
 */
package com.valmevia.dir.android

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createAccessPassWork(
    viewModel: DirViewModel,
    invoice: Invoice,
    kind: AccessPassKind,
    title: String,
    licensePlate: String,
    includedMinutes: Int,
    extraHourCents: Long,
    ready: (AccessPass) -> Unit,
) {
    // Draft invoices are rejected before loading is set, so no spinner state needs undoing.
    if (invoice.isDraft) {
        viewModel.state = viewModel.state.copy(error = "Prepustnico lahko ustvarite samo za izdani račun.")
        return
    }
    viewModel.state = viewModel.state.copy(loading = true, error = null)
    try {
        // The token is a random UUID with its dashes stripped, leaving 32 hex characters.
        val publicId = UUID.randomUUID().toString().replace("-", "")
        // Blank titles get a default for the kind. Minutes are clamped to 0..10080, one week, so
        // 20000 becomes 10080. Negative extra-hour cents become 0, and a missing session gives
        // organisation id 0.
        val pass = AccessPass(
            token = publicId,
            organisationId = viewModel.state.session?.org?.id ?: 0L,
            invoiceId = invoice.id,
            invoiceNumber = invoice.number,
            kind = kind,
            title = title.trim().ifBlank { if (kind == AccessPassKind.Event) "Vstopnica" else "Parkiranje" },
            holder = invoice.recipientName,
            email = invoice.recipientEmail,
            licensePlate = AccessPassPolicy.normalizedPlate(licensePlate),
            includedMinutes = includedMinutes.coerceIn(0, 7 * 24 * 60),
            extraHourCents = extraHourCents.coerceAtLeast(0),
        )
        val savedPass = withContext(Dispatchers.IO) { createAccessPassSave(viewModel, pass) }
        viewModel.refreshAccessPasses()
        viewModel.state = viewModel.state.copy(loading = false, message = "${kind.label} QR je pripravljen.")
        ready(savedPass)
    } catch (e: Exception) {
        viewModel.fail(e)
    }
}
