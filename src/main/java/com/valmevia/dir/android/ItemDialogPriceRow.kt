/*
 * Shows two equal-width fields side by side, one for the price in euros and one for the unit, both
 * disabled while busy. The price text is kept in its own state, apart from the item, so the field
 * shows exactly what was typed. The unit is written straight into the item.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/* Cena € in enota */
@Composable
internal fun LazyItemScope.ItemDialogPriceRow(
    busy: Boolean,
    euro: MutableState<String>,
    model: MutableState<CatalogueItem>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        val eu = euro.value
        EditField("Cena €", eu, enabled = !busy, keyboardType = KeyboardType.Decimal, modifier = Modifier.weight(1f)) {
            // Storing the raw text first keeps partial entries on screen even when they yield no
            // cents, while the item keeps its last parsed unitCents.
            euro.value = it
            // Only update the item when the typed text parses as a price
            runCatching { PortalInput.priceCents(it) }.getOrNull()?.let { cents ->
                model.value = model.value.copy(unitCents = cents)
            }
        }
        val unit = model.value.unit
        EditField("Enota", unit, enabled = !busy, modifier = Modifier.weight(1f)) {
            model.value = model.value.copy(unit = it)
        }
    }
}
