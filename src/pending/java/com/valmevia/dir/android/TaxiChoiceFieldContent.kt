package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Renders a read-only dropdown whose text field shows the label of the option whose id equals
 * selected; expanded is shared state that the trailing icon and the menu also read and write.
 */
private class TaxiChoiceFieldContent(
    private val options: List<Pair<Long, String>>,
    private val selected: Long,
    private val label: String,
    private val expanded: MutableState<Boolean>,
    private val select: (Long) -> Unit,
) {
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        // When no option id matches selected, the field shows an empty string rather than failing.
        val value = options.firstOrNull { it.first == selected }?.second.orEmpty()
        OutlinedTextField(
            value,
            {},
            Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            label = { TaxiChoiceFieldLabel(label) },
            trailingIcon = { TaxiChoiceFieldTrailing(expanded) },
        )
        // Dismissing the menu only collapses it; the selection is left unchanged.
        ExposedDropdownMenu(expanded.value, { expanded.value = false }) {
            TaxiChoiceFieldMenu(options, select, expanded)
        }
    }
}
