/*
 * Writes the header for a hospitality lazy list item as a headline and a muted description, with
 * the restaurant flag picking between two fixed text pairs.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class HospitalityHeaderItem(private val restaurant: Boolean) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            if (restaurant) "Miza in naročilo" else "Hitra prodaja",
            style = MaterialTheme.typography.headlineSmall
        )
        // onSurfaceVariant keeps the description visually below the headline in the current theme.
        Text(
            if (restaurant) "Namenski restavracijski pogled za mizo, število gostov, naročilo in račun." else "Namenski barski pogled za hitro izbiro pijače, odprti račun in takojšen obračun.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
