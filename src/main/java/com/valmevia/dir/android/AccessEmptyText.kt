/*
 * Renders a padded message whose text depends only on whether kind is Parking; every other kind
 * gets the second message.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding

@Composable private fun AccessEmptyText(kind: AccessPassKind) {
    Text(
        if (kind == AccessPassKind.Parking) "Ni parkirnih sej. QR ustvarite tukaj iz izdanega računa."
        else "Ni vstopnic. Račun izdajte in vstopnico ustvarite tukaj.",
        Modifier.padding(16.dp),
    )
}
