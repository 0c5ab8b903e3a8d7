/*
 * Row content showing an 18 dp open-in-new icon, a 5 dp spacer and a "Storno" label naming the
 * invoice referenced by stornoId.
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
private fun RowScope.StornoInvoiceLabel(byId: Map<Long, Invoice>, invoice: Invoice) {
    Icon(Icons.Default.OpenInNew, null, Modifier.size(18.dp))
    Spacer(Modifier.width(5.dp))
    // A missing map entry or a blank number falls back to the id itself, so stornoId 7 renders
    // "Storno #7".
    val number = byId[invoice.stornoId]?.number?.takeIf { it.isNotBlank() } ?: "#${invoice.stornoId}"
    Text("Storno $number")
}
