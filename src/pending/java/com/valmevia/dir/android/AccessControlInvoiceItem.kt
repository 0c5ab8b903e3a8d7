/*
 * Shows one invoice from a list as a full-width outlined button in a lazy list. The button's label
 * is drawn by AccessControlInvoiceLabel, and its click handler is an AccessControlInvoiceAction
 * that shares the choosingInvoice and passInvoice states with the caller.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class AccessControlInvoiceItem(
    private val items: List<Invoice>,
    private val choosingInvoice: MutableState<Invoice?>,
    private val passInvoice: MutableState<Invoice?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws IndexOutOfBoundsException when i falls outside items.
        val invoice: Invoice =
            items[i]

        OutlinedButton(
            onClick = remember<AccessControlInvoiceAction>(invoice) {
                // Remembered per invoice, so recompositions reuse the same handler until the
                // invoice at this index changes.
                AccessControlInvoiceAction(
                    invoice,
                    choosingInvoice,
                    passInvoice
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) { AccessControlInvoiceLabel(invoice)(this) }
    }
}
