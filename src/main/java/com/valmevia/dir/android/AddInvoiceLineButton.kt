/*
 * Shows a full-width outlined button inside a lazy grid item that adds an empty line to the end of
 * the invoice held in Compose state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyGridItemScope.AddInvoiceLineButton(state: MutableState<Invoice>) {
    // Remembered per state object, so recomposition reuses the same click lambda until a different
    // state is passed in.
    val addLine = remember(state) {
        {
            // Reads state.value at click time and assigns a new copied Invoice with a new list, so
            // the state receives a changed value.
            state.value = state.value.copy(lines = state.value.lines + InvoiceLine())
        }
    }
    OutlinedButton(
        onClick = addLine,
        modifier = Modifier.fillMaxWidth()
    ) {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Dodaj vrstico")
    }
}
