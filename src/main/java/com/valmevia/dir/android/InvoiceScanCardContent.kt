/*
 * Renders a scan's summary card with a title, a line of invoice details and a status label
 * coloured by import state; a null d still yields a card with a placeholder title and an empty
 * details line.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class InvoiceScanCardContent(
  private val d: JSONObject?,
  private val status: String,
  private val importedIds: Set<String>,
  private val row: JSONObject,
) {
  @Composable
  internal fun ColumnScope.Content() {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // Uses a fixed placeholder title when d is null or its supplier name is blank.
      Text(d?.let { it.text("supplier_name") }?.takeIf { it.isNotBlank() } ?: "Nov posnetek", style = MaterialTheme.typography.titleMedium)
      // Joins invoice number, date and gross amount with " · ", dropping blank or missing parts;
      // runCatching drops only the amount if reading or formatting it throws.
      Text(listOfNotNull(d?.let { it.text("invoice_number") }?.takeIf { it.isNotBlank() }, d?.let { it.text("issue_date") }?.takeIf { it.isNotBlank() }, d?.let { runCatching { InvoiceScanContract.money(InvoiceScanContract.signedCents(it, "gross_cents"), it.text("currency")) }.getOrNull() }).joinToString(" · "))
      // Primary colour when this row's id is in importedIds, tertiary otherwise.
      Text(status, color = if (importedIds.contains(row.text("id"))) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelLarge)
    }
  }
}
