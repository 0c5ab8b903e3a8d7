/*
 * Lays out the content of a receipt button row: a receipt icon, a 7dp gap and a label whose
 * wording changes with the restaurant flag.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HospitalityReceiptButtonContent(private val restaurant: Boolean) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has a null content description, so screen readers announce only the text label.
        Icon(Icons.Default.ReceiptLong, null)
        Spacer(Modifier.width(7.dp))
        Text(if (restaurant) "Pripravi račun za mizo" else "Pripravi račun")
    }
}
