package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
private fun ItemDialogPriceUnit(busy: Boolean, euro: MutableState<String>, model: MutableState<CatalogueItem>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The price text is kept in its own state, apart from the item. This lets partial input
        // such as "12," stay on screen while the user types.
        EditField(
            "Cena €",
            euro.value,
            !busy,
            Modifier.weight(1f),
            KeyboardType.Decimal
        ) {
            // Text that fails to parse leaves the previous unitCents in place, so the field can
            // differ from the stored price.
            euro.value = it
            // Keep the typed text, update the price only when it parses
            runCatching { PortalInput.priceCents(it) }.getOrNull()
                ?.let { cents -> model.value = model.value.copy(unitCents = cents) }
        }
        EditField("Enota", model.value.unit, !busy, Modifier.weight(1f)) { model.value = model.value.copy(unit = it) }
    }
}
