/*
 * Renders one lazy-list item as an elevated card that summarises billing for a workspace. All text
 * is derived from the constructor values on each composition, and nothing is stored or changed.
 * After the heading and subtitle, each line appears only when its data is present: status and
 * period, price, payer, a plan label that differs from the edition title, and add-ons.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class BillingItemContent(
    private val workspace: DeviceWorkspace,
    private val edition: DirEdition?,
    private val summary: BillingSummary,
    private val state: DirState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // For Invoicing the heading is the edition title, or "dIR" when edition is null.
                // Other workspaces use their own title.
                Text(if (workspace == DeviceWorkspace.Invoicing) edition?.title ?: "dIR" else workspace.title, style = MaterialTheme.typography.headlineSmall)
                Text(if (workspace == DeviceWorkspace.Invoicing) edition?.promise.orEmpty() else workspace.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Joins status and the prefixed period end with " · ", dropping null or blank
                // parts. For example, status "active" with a blank periodEnd yields just "active".
                Text(listOfNotNull(summary.status, summary.periodEnd.takeIf { it.isNotBlank() }?.let { "velja do $it" }).filter { it.isNotBlank() }.joinToString(" · "))
                if (summary.priceCents > 0L) Text("${eur(summary.priceCents)} / obračunsko obdobje")
                if (summary.payerName.isNotBlank()) Text("Plačnik: ${summary.payerName}")
                // The summary's plan label wins. When it is blank, the session's label is used,
                // and a missing session gives an empty string.
                val estimated = summary.planLabel.ifBlank { state.session?.planLabel.orEmpty() }
                if (estimated.isNotBlank() && !estimated.equals(edition?.title, ignoreCase = true)) {
                    Text("Strežniška oznaka med prehodom: $estimated", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (summary.addons.isNotEmpty()) {
                    HorizontalDivider()
                    Text("Dodatki", fontWeight = FontWeight.Bold)
                    // The quantity suffix appears only above one, so an add-on with quantity 1
                    // shows just its label.
                    summary.addons.forEach { addon -> Text("• ${addon.label}${if (addon.quantity > 1) " × ${addon.quantity}" else ""}") }
                }
            }
        }
    }
}
