/*
 * Shows the trip's pickup and destination from the meter state, with placeholder words for blank
 * values, followed by a full-width button that calls navigate. Content extends ColumnScope, so it
 * must be called inside a Column.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TaxiDriverDetailsActions(private val meter: TaxiMeterState, private val navigate: () -> Unit) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TaxiRouteLine(meter.origin.ifBlank { "Prevzem" }, meter.destination.ifBlank { "Cilj" })
            // The button is enabled only when the destination is not blank, so navigate never runs
            // without a target.
            OutlinedButton(navigate, Modifier.fillMaxWidth(), enabled = meter.destination.isNotBlank()) { NavigateButtonText() }
        }
    }
}
