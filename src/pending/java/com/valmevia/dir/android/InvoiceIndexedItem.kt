/*
 * Renders one invoice line item as an outlined card, with text summarising SKU, description,
 * quantity, price, line total and VAT, and an edit button beside it. Editing parses the current
 * data text and passes it to editInvoiceItem together with the selected scan id and the line's own
 * position. The returned JSON then replaces the data text.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.collections.IndexedValue
import org.json.JSONObject

@Composable
private fun LazyItemScope.InvoiceIndexedItem(
    index: Int,
    items: List<*>,
    dataTextDelegate: MutableState<String>,
    selectedDelegate: MutableState<String?>,
    store: InvoiceScanStore,
    editable: Boolean,
    errorDelegate: MutableState<String?>
) {
    val itemIndex = index
    // Entries are IndexedValue wrappers around JSONObject line items; the lazy-list position is
    // kept as itemIndex before index is rebound below.
    val field = items[itemIndex] as IndexedValue<*>
                val index = field.index
                val item = field.value as JSONObject
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // The NaN default marks a missing or non-numeric quantity, so it
                            // prints as a dash rather than 0.0.
                            val quantity = item.optDouble("quantity", Double.NaN)
                            // A blank description falls back to a generic label, and blank price,
                            // total and VAT fall back to a dash; the parts are joined with middle
                            // dots.
                            Text(
                                "${index + 1}. ${listOfNotNull(
                                    item.text("sku"),
                                    item.text("description").takeIf { it.isNotBlank() } ?: "Postavka",
                                    "količina ${if (quantity.isNaN()) "—" else quantity.toString()}",
                                    "cena ${item.text("unit_price").ifBlank { "—" }}",
                                    "skupaj ${item.text("line_total").ifBlank { "—" }}",
                                    "DDV ${item.text("vat_rate").ifBlank { "—" }}"
                                ).joinToString(" · ")}"
                            )
                            Text("Preglasi ta zapis", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // When editable is false the button is disabled, so the data text cannot
                        // be changed from this row.
                        IconButton(
                            enabled = editable,
                            onClick = {
                                dataTextDelegate.value = editInvoiceItem(
                                    selectedDelegate.value,
                                    store,
                                    JSONObject(dataTextDelegate.value.ifBlank { "{}" }),
                                    index,
                                    errorDelegate
                                ).toString(2)
                            }
                        ) { Icon(Icons.Filled.Edit, contentDescription = "Preglasi postavko ${index + 1}") }
                    }
                }
}
