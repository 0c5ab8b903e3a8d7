/*
 * Renders a text button that only closes the stop confirmation by clearing its flag, without
 * contacting the tracking service.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TaxiStopConfirmButton(showStopConfirmation: MutableState<Boolean>) {
    TextButton(onClick = { showStopConfirmation.value = false }) {
        Text(taxiStopConfirmLabel)
    }
}
