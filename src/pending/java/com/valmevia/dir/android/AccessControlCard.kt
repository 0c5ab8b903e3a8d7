/*
 * Renders a card for typing a vehicle registration and starting a lookup. All of its state lives
 * in MutableState holders owned by the caller. The card reads and writes the plate text itself,
 * and passes scanning and selected on to accessControlScreenResolve.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun AccessControlCard(
    enabled: Boolean,
    vm: DirViewModel,
    kind: AccessPassKind,
    plate: MutableState<String>,
    scanning: MutableState<Boolean>,
    selected: MutableState<AccessPass?>,
) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Poišči vozilo", style = MaterialTheme.typography.titleMedium)
            // Every edit is uppercased before it is stored, so the lookup always receives
            // uppercase text whatever case the keyboard produced.
            OutlinedTextField(plate.value, { plate.value = it.uppercase() }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Registrska") }, leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) })
            // The button is enabled only when the caller allows it and the plate has a
            // non-whitespace character, so a plate of three spaces keeps it disabled; plate.value
            // is read when the button is clicked, not when the card is composed.
            OutlinedButton({ accessControlScreenResolve(vm, scanning, kind, selected, plate.value) }, Modifier.fillMaxWidth(), enabled = enabled && plate.value.isNotBlank()) { Text("Najdi vozilo") }
        }
    }
}
