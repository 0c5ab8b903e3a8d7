/*
 * Shows a button label as plain text inside a row, with no styling of its own.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.InvoiceSettingsButtonText(buttonLabel: String) {
    Text(buttonLabel)
}
