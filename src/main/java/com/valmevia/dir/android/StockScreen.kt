/*
 * The Zaloga page: the stock valuation that the view model loads with the business data
 * (state.stock, stock-admin.php valuation; plan level 2): the costing method, the total value, the
 * value of negative stock and one row per item and warehouse. "Inventura" leads to the stocktakes.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun StockScreen(state: DirState, modifier: Modifier = Modifier, onInventory: () -> Unit) {
    // Stock is null until the view model has loaded it; until then the header shows only the
    // title, any module error and the button.
    val stock = state.stock
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("Zaloga", style = MaterialTheme.typography.headlineSmall)
            // Errors are looked up under the module name Zaloga.
            state.moduleErrors["Zaloga"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (stock != null) {
                // When the costing method has no readable label, the raw method code is shown
                // instead.
                Text("Vrednotenje: ${stock.methodLabel.ifBlank { stock.method }}")
                Text("Vrednost zaloge: ${eur(stock.totalCents)}", style = MaterialTheme.typography.titleMedium)
                // The line is hidden only at exactly zero; any other value is shown in the error
                // colour.
                if (stock.negativeStockVarianceCents != 0L) {
                    Text("Negativna zaloga: ${eur(stock.negativeStockVarianceCents)}", color = MaterialTheme.colorScheme.error)
                }
            }
            // The stocktake button is shown even without stock data.
            Button(onInventory) { Text("Inventura") }
        }
        // With no stock loaded, orEmpty yields an empty list, so no rows are drawn.
        items(stock?.items.orEmpty()) { item ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                ListItem(
                    headlineContent = { Text("${item.code} · ${item.name}") },
                    supportingContent = { Text("${item.quantity} ${item.unit} · ${item.warehouse} · ${eur(item.unitCents)} / ${item.unit}") },
                    trailingContent = { Text(eur(item.valueCents)) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}
