/*
 * Closes the dialog, then asks the view model to send the invoice email with the current
 * repeat-confirmation flag and preview. It stays disabled while loading.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun InvoiceEmailConfirmationButton(
    dismiss: () -> Unit,
    vm: DirViewModel,
    invoice: Invoice,
    repeatConfirmed: MutableState<Boolean>,
    preview: InvoiceEmailPreview,
    state: DirState,
    previous: String?
) {
    Button(
        onClick = {
            dismiss()
            vm.sendInvoiceEmail(invoice, repeatConfirmed.value, preview)
        },
        // A repeated send must be confirmed explicitly first.
        enabled = !state.loading && (previous == null || repeatConfirmed.value)
    ) {
        // The label follows the same previous-null rule.
        InvoiceEmailConfirmationButtonLabel(previous)
    }
}
