/*
 * Renders the export form card for one cell of a lazy grid, with period dates, a date-mode switch,
 * search and premise fields, and a report-type picker. Every input writes straight into a
 * MutableState that the caller passes to ExportsScreenGridItem, so the caller owns the values and
 * reads them wherever it needs them. Nothing here checks or parses the input. Content draws the
 * form and hands the picker to ButtonContent and DropdownContent, which share reportType and the
 * local menu-open flag.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds only references to caller-owned state, so several items or screens that share the same
 * MutableState objects see each other's edits, and recomposition follows any change made
 * elsewhere.
 */
internal class ExportsScreenGridItem(
    private val from: MutableState<String>,
    private val to: MutableState<String>,
    private val serviceDates: MutableState<Boolean>,
    private val reportSearch: MutableState<String>,
    private val reportPremise: MutableState<String>,
    private val reportType: MutableState<String>,
) {

    /**
     * Content is an extension on LazyGridItemScope, so it can be called only inside a lazy grid
     * item block, for example with(item) { Content() }.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Izvozi", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Isti strežniško omejeni izvozi kot v portalu; datoteka se pripravi, prenese in deli neposredno iz aplikacije.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                "Obdobje je neobvezno. Pustite datuma prazna za vse izdane dokumente.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Both date fields take weight 1f, so they split the row's width evenly whatever their
            // contents. The fields are free text: any string, including a blank one, goes straight
            // into from and to.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    value = from.value,
                    onValueChange = { from.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Od") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = to.value,
                    onValueChange = { to.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Do") },
                    singleLine = true,
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The switch only flips serviceDates. Any change to how the period is read happens
                // wherever the caller reads that flag.
                Switch(
                    checked = serviceDates.value,
                    onCheckedChange = {
                        serviceDates.value = it
                    },
                )
                Text("Obdobje po datumu storitve")
            }
            OutlinedTextField(
                value = reportSearch.value,
                onValueChange = { reportSearch.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Iskanje") },
                singleLine = true,
            )
            OutlinedTextField(
                value = reportPremise.value,
                onValueChange = { reportPremise.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Poslovni prostor") },
                singleLine = true,
            )
            Box {
                // The open flag lives in the composition through remember. It survives
                // recomposition, but it resets to closed when this item leaves the composition or
                // the configuration changes.
                val menuOpen = remember { mutableStateOf(false) }
                OutlinedButton(onClick = { menuOpen.value = true }) {
                    ButtonContent(reportType)
                }
                // The menu opens only through the button's click and closes on an outside tap or
                // back press, or when DropdownContent makes a choice.
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                ) {
                    DropdownContent(reportType, menuOpen)
                }
            }
            Text(
                "Vasco: XML knjižb uvozite prek GKW 1.9.5 (VOD). Povezave plačil izvozite ločeno; ta splošni CSV/XML ni bančni izpisek ali potrjen Vasco uvoz plačil.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun LazyGridItemScope.ButtonContent(reportType: MutableState<String>) {
    // Shows the stored value itself, not an option label. While the value is blank, for example ""
    // or "  ", the placeholder appears instead.
    Text(reportType.value.ifBlank { "Tip poročila" })
}

@Composable
private fun LazyGridItemScope.DropdownContent(
    reportType: MutableState<String>,
    menuOpen: MutableState<Boolean>,
) {
    // Lists one item per ReportType entry in declaration order. Picking one stores its value
    // rather than its label and closes the menu in the same click, so both states change before
    // the next recomposition.
    ReportType.entries.forEach { option ->
        DropdownMenuItem(
            text = { Text(option.label) },
            onClick = {
                reportType.value = option.value
                menuOpen.value = false
            },
        )
    }
}
