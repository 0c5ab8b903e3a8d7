/*
 * Renders a two-line list-item header whose heading and description text both depend on whether
 * the pass kind is Parking. Every other kind, Event included, gets the same second pair of
 * strings.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class AccessControlTitle(private val kind: AccessPassKind) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            if (kind == AccessPassKind.Parking) "Parkirišče" else "Kontrola vstopa",
            style = MaterialTheme.typography.headlineSmall
        )
        // The onSurfaceVariant colour sets the description apart from the headline above it.
        Text(
            if (kind == AccessPassKind.Parking) {
                "Registrske oznake, začetek parkiranja, čas, doplačilo in izhod."
            } else {
                "Vstopnice, enkratna uporaba, začasni izhod, odmor in varen ponovni vstop."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
