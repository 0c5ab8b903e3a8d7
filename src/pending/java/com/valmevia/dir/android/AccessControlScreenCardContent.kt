/*
 * Renders the plate-search card body: a title, a single-line plate field and a search button,
 * spaced 8 dp apart inside 16 dp padding. Edits go through writePlate into plateState, and reads
 * go through readPlate. A click hands vm, scanningState, kind, selectedState and the plate to
 * resolveAccess. The class stands in for a composable ColumnScope lambda, but the body does not
 * use the scope argument.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The MutableState fields are shared with the caller, so anything that reads those states sees the
 * writes made here.
 */
internal class AccessControlScreenCardContent(
    private val enabled: Boolean,
    private val vm: DirViewModel,
    private val kind: AccessPassKind,
    private val plateState: MutableState<String>,
    private val scanningState: MutableState<Boolean>,
    private val selectedState: MutableState<AccessPass>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Poišči vozilo",
                style = MaterialTheme.typography.titleMedium,
            )
            val plate = readPlate(plateState)
            OutlinedTextField(
                value = plate,
                onValueChange = { writePlate(plateState, it.uppercase(Locale.ROOT)) },
                label = { Text("Registrska tablica") },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = { Icon(Icons.Filled.DirectionsCar, null) },
                singleLine = true,
            )
            // A blank plate such as "   " disables the button, and when enabled is false the &&
            // skips the readPlate call.
            val hasPlate = enabled && readPlate(plateState)
                .isNotBlank()
            OutlinedButton(
                onClick = {
                    resolveAccess(vm, scanningState, kind, selectedState, readPlate(plateState))
                },
                enabled = hasPlate,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.Search, null)
                Spacer(Modifier.width(8.dp))
                Text("Poišči vozilo po tablici")
            }
        }
    }
}
