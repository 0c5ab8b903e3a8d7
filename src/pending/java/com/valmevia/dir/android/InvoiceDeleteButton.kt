/*
 * Renders a delete button in the error colour that asks the view model to delete the invoice held
 * in valueState.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class InvoiceDeleteButton(
    private val vm: DirViewModel,
    private val valueState: MutableState<Invoice>,
) : EntityEditorSection {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        TextButton(
            { vm.deleteInvoice(valueState.value) },
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { Text("Izbriši število") }
    }
}
