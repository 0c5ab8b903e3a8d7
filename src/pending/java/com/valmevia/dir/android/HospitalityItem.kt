/*
 * Renders a card inside a lazy-list item that edits order details the caller holds in MutableState
 * holders. The restaurant flag picks the layout: either table and guest fields side by side above
 * a customer field, or a single customer field with a person icon. Every field writes each edit
 * straight back into its state, so the caller owns the values and this composable recomposes from
 * reading them. The payment row follows either layout and stores a short code rather than the
 * label it shows.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HospitalityItem(
    restaurant: Boolean,
    customer: MutableState<String>,
    table: MutableState<String>,
    guests: MutableState<String>,
    paymentMethod: MutableState<String>,
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // In the non-restaurant layout table and guests are neither shown nor changed, so they
            // keep whatever value the caller last gave them.
            if (restaurant) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both fields in this row use weight(1f), which splits the row width equally
                    // between them. The Modifier.weight call is only available inside the Row
                    // scope.
                    OutlinedTextField(
                        value = table.value,
                        onValueChange = { table.value = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("Miza") },
                        leadingIcon = { Icon(Icons.Default.Place, contentDescription = null) },
                    )
                    // The guest count is kept as a String, like the other fields, and each change
                    // is written back through the lambda.
                    WorkspaceNumberField(
                        label = "Gostov",
                        value = guests.value,
                        modifier = Modifier.weight(1f),
                        onValueChange = { guests.value = it },
                    )
                }
                // This field writes to the same customer state as the non-restaurant field, so the
                // value carries over when the flag changes.
                OutlinedTextField(
                    value = customer.value,
                    onValueChange = { customer.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Stranka/mizarina") },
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
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // Each pair is code to label, and a tap stores the code: tapping "Kartica" sets
                // paymentMethod to "card". If paymentMethod holds any other value, no segment
                // shows as selected. The count of 3 must match the list size so itemShape rounds
                // only the outer ends of the first and last segments.
                listOf("cash" to "Gotovina", "card" to "Kartica", "transfer" to "Nakazilo").forEachIndexed { index, option ->
                    SegmentedButton(
                        selected = paymentMethod.value == option.first,
                        onClick = { paymentMethod.value = option.first },
                        shape = SegmentedButtonDefaults.itemShape(index = index, count = 3),
                        label = { Text(option.second) },
                    )
                }
            }
        }
    }
}
