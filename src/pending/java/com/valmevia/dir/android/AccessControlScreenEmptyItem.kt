/*
 * Shows a single padded placeholder line in a lazy list, picking the Parking message for Parking
 * and the other message for every other kind.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AccessControlScreenEmptyItem(
    private val kind: AccessPassKind,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        Text(
            if (kind == AccessPassKind.Parking) "Ni parkirnih sej. QR ustvarite tukaj iz izdanega računa." else "Ni vstopnic. Račun izdajte in vstopnico ustvarite tukaj.",
            Modifier.padding(16.dp),
        )
    }
}
