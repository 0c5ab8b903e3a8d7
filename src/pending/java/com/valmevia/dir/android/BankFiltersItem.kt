/*
 * Renders bank list filters: two chips that set one shared review flag, a button that opens a
 * category dropdown, and a fixed caption. The caller owns the flag and the selected category, so
 * changes made here reach it through those MutableState objects.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
internal fun BankFiltersItem(
    reviewOnly: MutableState<Boolean>,
    categories: Map<String, String>,
    category: MutableState<String?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both chips read the same flag, so exactly one shows as selected at any time.
        FilterChip(
            selected = !reviewOnly.value,
            onClick = { reviewOnly.value = false },
            label = { Text("Vsa periodika") },
        )
        FilterChip(
            selected = reviewOnly.value,
            onClick = { reviewOnly.value = true },
            label = { Text("Čaka na pregled") },
        )
    }
    // Menu visibility is local and remembered across recompositions, so the caller never sees it.
    val catMenu = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { catMenu.value = true },
        ) {
            BankCategoryButtonLabel(categories, category)
        }
        // Dismissing sets the flag back to false, and catMenu is also handed to the menu content.
        DropdownMenu(expanded = catMenu.value, onDismissRequest = { catMenu.value = false }) {
            BankCategoryMenuContent(categories, category, catMenu)
        }
    }
    // Fixed caption text; nothing in this function counts or limits transactions.
    Text(
        text = "Zadnjih do 500 transakcij · odprite za povezane račune in priloge",
        style = MaterialTheme.typography.bodySmall,
    )
}
