/*
 * Renders the card's editable fields. When restaurant is true, it shows a table field and a guests
 * number field side by side, then a customer field. Otherwise it shows a single customer field
 * with a person icon. Below them come a bold heading and the payment segmented buttons, which are
 * delegated to HospitalityPaymentChoices. Every field reads from and writes to the caller's
 * MutableState, so each keystroke triggers recomposition with the new text.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class HospitalityCardColumnContent(
    private val restaurant: Boolean,
    private val customer: MutableState<String>,
    private val table: MutableState<String>,
    private val guests: MutableState<String>,
    private val paymentMethod: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // This inner Column adds 16dp of padding inside the card and a 9dp gap between its
        // children.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            if (restaurant) {
                // Both fields use weight(1f), so they split the row width equally. Alignment.Top
                // keeps their tops level when their heights differ.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Stores the table text exactly as typed; nothing here checks or converts it.
                    OutlinedTextField(
                        value = table.value,
                        onValueChange = { table.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("Miza") },
                        leadingIcon = { Icon(Icons.Default.Home, contentDescription = null) },
                        singleLine = true,
                    )
                    // The arguments are passed by position: the label, the current guests text,
                    // the half-width modifier and the change callback.
                    WorkspaceNumberField(
                        "Gostov",
                        guests.value,
                        Modifier.weight(1f),
                        {
                            guests.value = it
                        }
                    )
                }
                // In restaurant mode the customer field has no leading icon, unlike the
                // non-restaurant branch.
                OutlinedTextField(
                    value = customer.value,
                    onValueChange = { customer.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Stranka") },
                )
            } else {
                OutlinedTextField(
                    value = customer.value,
                    onValueChange = { customer.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Stranka") },
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                )
            }
            Text("Način plačila", fontWeight = FontWeight.Bold)
            // The row supplies the SingleChoiceSegmentedButtonRowScope that the payment choices'
            // invoke operator requires as its receiver.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                with(HospitalityPaymentChoices(paymentMethod)) {
                    // Calls that operator with the row's scope as the receiver.
                    this@SingleChoiceSegmentedButtonRow()
                }
            }
        }
    }
}
