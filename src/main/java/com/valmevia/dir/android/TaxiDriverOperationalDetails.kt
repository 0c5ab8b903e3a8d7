/*
 * Lists the meter's operational figures as label/value rows, formatted by the shared distance and
 * duration helpers. Optional rows and status lines depend on the state. A passenger row appears
 * only when the passenger is named. A positive portal job id adds a job row and a sync-status
 * line, and any other id adds a note that the measurement is local only.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class TaxiDriverOperationalDetails(private val meter: TaxiMeterState) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Operativni podatki", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            TaxiDataRow("Obračunska razdalja", formatTaxiDistance(meter.billableDistanceMetres))
            TaxiDataRow("Gibanje", formatTaxiDuration(meter.movingMillis))
            TaxiDataRow("Čakanje", formatTaxiDuration(meter.waitingMillis))
            // A null accuracy shows a dash; otherwise it is rounded to whole metres, so 4.6
            // becomes "±5 m".
            TaxiDataRow("GPS natančnost", meter.accuracyMetres?.let { "±%.0f m".format(it) } ?: "—")
            TaxiDataRow("Sprejeti popravki", meter.acceptedFixes.toString())
            if (meter.passenger.isNotBlank()) TaxiDataRow("Potnik / naročnik", meter.passenger)
            // Zero or a negative id counts as having no linked portal job.
            if (meter.portalJobId > 0) {
                TaxiDataRow("Portalno naročilo", "#${meter.portalJobId}")
                // A blank status falls back to a connecting message, drawn in the tertiary colour
                // until portalFareCents has a value and in primary after that.
                Text(
                    meter.portalSyncStatus.ifBlank { "Povezujem s portalom …" },
                    color = if (meter.portalFareCents == null) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text("Samostojna lokalna meritev", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
