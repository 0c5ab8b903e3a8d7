/*
 * Renders a partner's postal code and city side by side in one lazy list item. Each edit writes a
 * new Partner back into the shared state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PartnerPostalCityFields(
    private val busy: Boolean,
    private val state: MutableState<Partner>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Weights 0.7 and 1.3 sum to 2, so the postal field gets 35% of the row width left
            // after the 8 dp gap and the city field gets 65%.
            EditField(
                "Pošta",
                state.value.postal,
                !busy,
                Modifier.weight(0.7f),
                onValue = { state.value = state.value.copy(postal = it) },
            )
            // Copying from state.value at edit time keeps every other field as it currently
            // stands.
            EditField(
                "Kraj",
                state.value.city,
                !busy,
                Modifier.weight(1.3f),
                onValue = { state.value = state.value.copy(city = it) },
            )
        }
    }
}
