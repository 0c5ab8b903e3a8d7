/*
 * Renders a red text button in a lazy grid cell that hands the invoice to vm.deleteInvoice. The
 * button has no enabled flag and shows no confirmation here.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InvoiceDeleteButtonItem(
    private val vm: DirViewModel,
    private val value: MutableState<Invoice>,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        TextButton(
            onClick = { vm.deleteInvoice(value.value) },
            colors = ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.error
            )
        ) { Text("Izbriši osnutek") }
    }
}
