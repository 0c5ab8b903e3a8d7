/*
 * Renders a read-only dropdown for picking one id from id/label pairs. TaxiChoiceField keeps the
 * open/closed flag in remembered state and builds a TaxiChoiceFieldContent around it on each
 * recomposition. Inside the box scope, Content shows the selected option's label in an anchored
 * text field and lists every option in the menu. Picking an item calls the caller's callback with
 * its id and then clears the shared flag, which closes the menu.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
private class TaxiChoiceFieldContent(
    private val options: List<Pair<Long, String>>,
    private val selected: Long,
    private val label: String,
    private val expanded: MutableState<Boolean>,
    private val select: (Long) -> Unit,
) {
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        // Finds the label whose id equals the selection; with options [(1,"A"),(2,"B")] and
        // selected 2 the field shows "B", while selected 5 or an empty list shows an empty field.
        val value = options.firstOrNull { it.first == selected }?.second.orEmpty()
        // Typing cannot change the value, so the change callback does nothing; the non-editable
        // anchor lets a tap on the field toggle the menu.
        OutlinedTextField(
            value,
            {},
            Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            readOnly = true,
            label = { TaxiChoiceFieldLabel(label) },
            trailingIcon = { TaxiChoiceFieldTrailing(expanded) },
        )
        // Dismissing, by tapping outside or pressing back, only closes the menu and leaves the
        // selection unchanged.
        ExposedDropdownMenu(expanded.value, { expanded.value = false }) {
            TaxiChoiceFieldMenu(options, select, expanded)
        }
    }
}

/** A read-only dropdown of id/label options; choosing one calls onSelect and closes the menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TaxiChoiceField(label: String, selectedId: Long, options: List<Pair<Long, String>>, onSelect: (Long) -> Unit) {
    // The flag lasts across recompositions but starts closed again whenever this composable leaves
    // and re-enters composition.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded.value, { expanded.value = it }) {
        // The member extension Content needs both the wrapper and the box scope as receivers, and
        // with() supplies the wrapper.
        with(TaxiChoiceFieldContent(options, selectedId, label, expanded, onSelect)) { Content() }
    }
}

@Composable
private fun TaxiChoiceFieldLabel(label: String) = Text(label)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TaxiChoiceFieldTrailing(expanded: MutableState<Boolean>) = ExposedDropdownMenuDefaults.TrailingIcon(expanded.value)

@Composable
private fun TaxiChoiceFieldMenu(options: List<Pair<Long, String>>, select: (Long) -> Unit, expanded: MutableState<Boolean>) {
    // The callback runs before the menu closes, and options with duplicate ids still appear as
    // separate items.
    options.forEach { (id, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { select(id); expanded.value = false }) }
}
