/*
 * Shows segmented buttons for three payment methods. A button is selected when its key equals
 * paymentMethod.value, and clicking a button writes its key into that state. If the state holds
 * any other string, no button appears selected.
 */
package com.valmevia.dir.android

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HospitalityPaymentChoices(
    private val paymentMethod: MutableState<String>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun SingleChoiceSegmentedButtonRowScope.invoke() {
        // In each pair, the first value is the key stored in the state and the second is the label
        // shown on the button.
        val options = listOf("cash" to "Gotovina", "card" to "Kartica", "transfer" to "Nakazilo")
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = paymentMethod.value == option.first,
                onClick = { paymentMethod.value = option.first },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
            ) { Text(option.second) }
        }
    }
}
