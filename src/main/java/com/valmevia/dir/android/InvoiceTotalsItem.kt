/*
 * Shows the invoice's net, VAT and total amounts on an elevated card inside a lazy grid item,
 * recomputed from the lines whenever it recomposes.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyGridItemScope.InvoiceTotalsItem(state: MutableState<Invoice>) {
    // Sums in integer cents across all lines, and an empty list gives 0.
    val net = state.value.lines.sumOf { it.netCents }
    val vat = state.value.lines.sumOf { it.vatCents }
    // For example, nets of 1000 and 250 with VAT of 220 and 55 give net 1250, VAT 275 and a total
    // of 1525 cents.
    val total = net + vat
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            TotalRow("Osnova", eur(net))
            TotalRow("DDV", eur(vat))
            HorizontalDivider()
            TotalRow("Skupaj", eur(total), true)
        }
    }
}

/** One label and amount of the totals card; the total row is bold. */
@Composable
internal fun TotalRow(label: String, value: String, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontWeight = if (strong) FontWeight.Bold else null)
        Text(value, fontWeight = if (strong) FontWeight.Bold else null)
    }
}
