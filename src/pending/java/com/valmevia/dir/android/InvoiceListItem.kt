/*
 * Renders one scanned invoice as a clickable card in a lazy list, summarising its extracted data
 * and its reading state. A click refreshes the scan through refreshInvoiceScan. On success, the
 * refreshed id goes into the shared selected state and the pretty-printed data goes into the
 * data-text state. On failure, the message goes into the error state instead. The busy flag is
 * held true for the duration of the refresh call.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
private fun LazyItemScope.InvoiceListItem(
    index: Int,
    items: List<*>,
    importedIds: Set<String>,
    selectedDelegate: MutableState<String?>,
    store: InvoiceScanStore,
    dataTextDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>
) {
    // Every entry must be a JSONObject, or this cast throws.
    val it = items[index] as JSONObject
                val data = it.optJSONObject("data")
                // Branch order sets priority: an id found in importedIds wins even when
                // pending_relay is present or data is missing, then a pending relay, then missing
                // data, and otherwise the scan counts as read but not imported.
                val status = when {
                    importedIds.contains(it.text("id")) -> "✓ Uvoženo med prejete račune"
                    it.optJSONObject("pending_relay") != null -> "Branje v teku – odprite za preverjanje"
                    data == null -> "Ni prebrano – odprite za branje"
                    else -> "Prebrano – preverite in uvozite"
                }
                ElevatedCard(
                    onClick = {
                        busyDelegate.value = true
                        runCatching { refreshInvoiceScan(store, it) }
                            .onSuccess {
                                // Here it is the object returned by refreshInvoiceScan, not the
                                // list entry, so selection and text reflect the refreshed scan;
                                // missing data becomes {}, and toString(2) indents by two spaces.
                                selectedDelegate.value = it.text("id")
                                dataTextDelegate.value = it.optJSONObject("data")?.toString(2) ?: "{}"
                            }
                            .onFailure { ex -> errorDelegate.value = ex.message ?: "Posodabljanje ni uspelo." }
                        busyDelegate.value = false
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each field falls back to a placeholder when data is absent or the value
                        // is blank, so an unread scan still shows readable rows.
                        Text("Račun ${data?.optString("invoice_no").orEmpty().ifBlank { "brez številke" }}", fontWeight = FontWeight.Bold)
                        Text("Datum: ${data?.optString("date").orEmpty().ifBlank { "—" }} · ${data?.optString("currency").orEmpty()}")
                        Text("Skupno: ${data?.optString("total_amount").orEmpty().ifBlank { "—" }}")
                        Text("Dobavitelj: ${data?.optString("supplier_name").orEmpty().ifBlank { "—" }}", maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Imported scans show their status inside a disabled chip with a check
                        // icon; all others show it as plain muted text.
                        if (importedIds.contains(it.text("id"))) {
                            SuggestionChip(
                                onClick = {},
                                enabled = false,
                                label = { Text(status) },
                                icon = { Icon(Icons.Filled.CheckCircle, contentDescription = null) }
                            )
                        } else Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(
                            "Odpri za branje, preglasitev ali uvoz.",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
}
