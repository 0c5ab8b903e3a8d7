/*
 * Fills a button row with an open-in-new icon, a small gap and a text naming the linked storno
 * invoice. That invoice is found by looking up stornoId in the given map of invoices by id.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Vsebina gumba s povezavo na storno račun: njegova številka ali, če je ni, "#" in id.
internal class StornoLabel(
    private val byId: Map<Long, Invoice>,
    private val invoice: Invoice,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Icon(Icons.Filled.OpenInNew, null, Modifier.size(18.dp))
        Spacer(Modifier.width(5.dp))
        val linked = byId[invoice.stornoId]
        // A missing map entry, a null number or a blank number all fall back to the id, so
        // stornoId 42 gives "Storno #42".
        val label = linked?.number?.takeIf { it.isNotBlank() } ?: "#${invoice.stornoId}"
        Text("Storno $label")
    }
}
