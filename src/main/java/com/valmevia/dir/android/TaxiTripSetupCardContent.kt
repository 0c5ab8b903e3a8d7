/*
 * Renders a taxi trip setup card inside a ColumnScope, with all state owned by the caller and
 * passed in as values plus setter callbacks, so the card keeps nothing of its own. The selected
 * job id decides the mode: a matching job fills the fields read-only, while no match leaves them
 * editable and bound to the caller's strings. When connected, a job chooser and either a job
 * summary or a rate chooser appear above the fields, and a single start button checks that
 * everything is ready.
 */
package com.valmevia.dir.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TaxiTripSetupCardContent(
    private val connected: Boolean,
    private val selectedJobId: Long,
    private val availableJobs: List<TaxiPortalJob>,
    private val selectJob: (Long) -> Unit,
    private val selectedRateId: Long,
    private val portal: TaxiPortalBootstrap,
    private val selectRate: (Long) -> Unit,
    private val passenger: String,
    private val setPassenger: (String) -> Unit,
    private val origin: String,
    private val setOrigin: (String) -> Unit,
    private val destination: String,
    private val setDestination: (String) -> Unit,
    private val context: Context,
    private val entitlementActive: Boolean,
    private val starting: Boolean,
    private val start: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // This lookup runs even when not connected, and the "new trip" id 0 matches no job unless
        // a job carries that id, so it yields null and the typed values are used.
        val selectedJob =
            availableJobs.firstOrNull { job -> job.id == selectedJobId }

        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // The title depends only on the connection flag, not on whether a job is selected.
            Text(
                text = if (connected) {
                    "Portalna Taxi vožnja"
                } else {
                    "Nova lokalna vožnja"
                },
                style = MaterialTheme.typography.titleLarge,
            )

            if (connected) {
                // Id 0 is put first as the new-trip entry, and each job label falls back to
                // placeholder words for a blank pickup or destination, so a job with pickup "" and
                // destination "Bled" reads "Prevzem → Bled".
                TaxiChoiceField(
                    label = "Naročilo s portala",
                    selectedId = selectedJobId,
                    options =
                        listOf(0L to "Nova vožnja") +
                            availableJobs.map { job ->
                                job.id to
                                    "${job.pickup.ifBlank { "Prevzem" }} → " +
                                    "${job.destination.ifBlank { "Cilj" }}"
                            },
                    onSelect = selectJob,
                )

                // The rate chooser appears only when no job matches, and a selected job shows its
                // summary instead.
                if (selectedJob != null) {
                    TaxiPortalJobSummary(selectedJob)
                } else {
                    TaxiChoiceField(
                        label = "Tarifa dIR 365",
                        selectedId = selectedRateId,
                        options = portal.rates.map { rate -> rate.id to rate.name },
                        onSelect = selectRate,
                    )
                }
            }

            // While a portal job is selected the fields show its data and ignore edits.
            OutlinedTextField(
                value = selectedJob?.customerName ?: passenger,
                onValueChange = { if (selectedJob == null) setPassenger(it) },
                modifier = Modifier.fillMaxWidth(),
                readOnly = selectedJob != null,
                label = { Text("Stranka") },
                singleLine = true,
            )
            OutlinedTextField(
                value = selectedJob?.pickup ?: origin,
                onValueChange = { if (selectedJob == null) setOrigin(it) },
                modifier = Modifier.fillMaxWidth(),
                readOnly = selectedJob != null,
                label = { Text("Prevzem") },
                leadingIcon = { Icon(Icons.Default.Place, contentDescription = null) },
                singleLine = true,
            )
            OutlinedTextField(
                value = selectedJob?.destination ?: destination,
                onValueChange = { if (selectedJob == null) setDestination(it) },
                modifier = Modifier.fillMaxWidth(),
                readOnly = selectedJob != null,
                label = { Text("Cilj") },
                leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null) },
                singleLine = true,
            )

            // This block takes only the context and is shown in both modes, connected or not.
            LocationReadiness(context)

            // Whitespace-only text counts as blank, so for a new trip origin "  " with destination
            // "Koper" gives false.
            val routeReady =
                if (selectedJob != null) {
                    selectedJob.pickup.isNotBlank() &&
                        selectedJob.destination.isNotBlank()
                } else {
                    origin.isNotBlank() && destination.isNotBlank()
                }
            // Rates matter only for a connected new trip, so with rates of ids 3 and 4 and
            // selectedRateId 5, this is false and the button stays disabled.
            val rateReady =
                !connected ||
                    selectedJob != null ||
                    portal.rates.any { rate -> rate.id == selectedRateId }
            // The starting flag also disables the button while a start is in progress, which stops
            // a second tap from calling start again.
            val buttonEnabled =
                entitlementActive && routeReady && rateReady && !starting

            Button(
                onClick = start,
                enabled = buttonEnabled,
                modifier =
                    Modifier.fillMaxWidth()
                        .height(58.dp),
            ) {
                // The label is driven by the same starting flag, so the text changes together with
                // the disabled state.
                TaxiTripSetupCardButtonLabel(starting)
            }
        }
    }
}
