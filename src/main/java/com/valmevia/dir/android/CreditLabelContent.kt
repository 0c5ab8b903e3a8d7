/*
 * Shows a credit invoice in a row as its number and its gross amount.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CreditLabelContent(
    private val credit: Invoice,
) {
    @Composable
    fun RowScope.Content() {
        // A blank number falls back to the id, so a credit with id 42 shows as "#42".
        Text("${credit.number.ifBlank { "#${credit.id}" }} · ${displayMoney(credit, credit.grossCents)}")
    }
}
