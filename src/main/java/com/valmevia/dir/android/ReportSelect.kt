package com.valmevia.dir.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Dropdown field for picking one ReportChoice by value; the parent owns the selected value and
 * updates it through select. The button shows the label of the choice whose value equals value. If
 * none matches, it shows value itself, or a fixed fallback word when value is blank. For example,
 * the sort picker starts with value "" and shows the fallback unless some column key is "".
 */
@Composable
fun ReportSelect(
    label: String,
    value: String,
    choices: List<ReportChoice>,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    select: (String) -> Unit
) {
    // Menu open state is kept per instance and is not saved, so the menu closes after
    // configuration change.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Box {
            OutlinedButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(choices.firstOrNull { it.value == value }?.label ?: value.ifBlank { "Vsi" }, Modifier.weight(1f))
                Icon(Icons.Default.ArrowDropDown, null)
            }
            DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
                choices.forEach { choice ->
                    DropdownMenuItem(
                        text = { Text(choice.label) },
                        onClick = {
                            expanded = false
                            select(choice.value)
                        }
                    )
                }
            }
        }
    }
}
