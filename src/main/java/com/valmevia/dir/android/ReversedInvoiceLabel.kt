/*
 * Draws, inside a row, an 18 dp open-in-new icon, a 5 dp gap and a label naming the invoice this
 * one reverses, looked up by its id.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.ReversedInvoiceLabel(byId: Map<Long, Invoice>, invoice: Invoice) {
    Icon(Icons.Default.OpenInNew, null, Modifier.size(18.dp))
    Spacer(Modifier.width(5.dp))
    // Uses the referenced invoice's number when it is found and not blank; otherwise it falls back
    // to the raw id, so id 42 shows "Račun #42".
    val number = byId[invoice.reversesInvoiceId]?.number?.takeIf { it.isNotBlank() } ?: "#${invoice.reversesInvoiceId}"
    Text("Račun $number")
}
