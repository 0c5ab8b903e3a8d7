/*
 * Renders the header of an invoice list grid: a period picker, premise and device dropdowns,
 * filter chips, a count line with a sort menu, and an optional notice and action buttons. Every
 * selection lives in a MutableState passed in by the caller, so this header only writes them, and
 * the caller turns them into the InvoiceBrowserResult shown here. Each control that changes a
 * selection follows the same order: write the state, usually clear focus, then call resetPosition
 * with the held scope and grid. The dropdown choices are rebuilt from pairs on every composition.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable item-content function type itself, so an instance can be passed
 * straight to a lazy grid item as its content.
 */
internal class InvoiceListItemContent(
    private val state: DirState,
    private val date: LocalDate,
    private val period: MutableState<String>,
    private val manager: FocusManager,
    private val scope: CoroutineScope,
    private val grid: LazyGridState,
    private val filter: MutableState<InvoiceFilter>,
    private val result: InvoiceBrowserResult,
    private val reports: (() -> Unit)?,
    private val premise: MutableState<String>,
    private val device: MutableState<String>,
    private val pairs: List<ReportDevice>,
    private val sortMenu: MutableState<Boolean>,
    private val sort: MutableState<InvoiceSort>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // "" matches everything, "__none" matches entries without a premise
        val premiseChoices = buildList<ReportChoice> {
            // Blank premises are dropped, so entries without a premise are reached only through
            // the "__none" choice. Duplicates collapse, and names sort in natural string order.
            val knownPremises = pairs.map { it.premise }.filter { it.isNotEmpty() }.distinct().sorted()
            add(ReportChoice("", "Vsi"))
            add(ReportChoice("__none", "Brez prostora"))
            knownPremises.forEach { add(ReportChoice(it, it)) }
        }
        Column(
            Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val periodValue = period.value
            InvoicePeriodPicker(
                invoices = state.invoices,
                value = periodValue,
                today = date,
                onValueChange = {
                    period.value = it
                    manager.clearFocus()
                    resetPosition(scope, grid)
                }
            )

            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                val selected = premise.value
                ReportSelect(
                    label = "Poslovni prostor",
                    value = selected,
                    choices = premiseChoices,
                    modifier = Modifier.weight(1F),
                    select = { value ->
                        premise.value = value
                        device.value = ""
                        manager.clearFocus()
                        resetPosition(scope, grid)
                    },
                )
                // The device list narrows with the premise selected right now. Example: pairs
                // (A,d1), (B,d2), ("",d3) give [d1] for premise "A", [d3] for "__none" and [d1,
                // d2, d3] for "". Blank device names are dropped the same way blank premises are.
                val deviceChoices = buildList<ReportChoice> {
                    val devicePremise = premise.value
                    val knownDevices = pairs
                        .filter {
                            devicePremise.isEmpty() ||
                                    it.premise == devicePremise ||
                                    (devicePremise == "__none" && it.premise.isEmpty())
                        }
                        .map { it.device }
                        .filter { it.isNotEmpty() }
                        .distinct()
                        .sorted()
                    add(ReportChoice("", "Vse"))
                    add(ReportChoice("__none", "Brez naprave"))
                    knownDevices.forEach { add(ReportChoice(it, it)) }
                }
                ReportSelect(
                    label = "Naprava / blagajna",
                    value = device.value,
                    choices = deviceChoices,
                    modifier = Modifier.weight(1F),
                    select = {
                        device.value = it
                        manager.clearFocus()
                        resetPosition(scope, grid)
                    },
                )
            }

            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows one chip per InvoiceFilter entry, keyed by its name. Only the chip equal
                // to filter.value shows as selected, and clicking one replaces the previous
                // filter.
                items(InvoiceFilter.entries.size, key = { InvoiceFilter.entries[it].name }) { index ->
                    InvoiceFilterItem(InvoiceFilter.entries, filter, manager, scope, grid, result)(this, index)
                }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Compares how many invoices survive filtering with how many are loaded, for
                // example 12 of 500.
                Text(
                    text = "${result.invoices.size} od ${result.loadedCount} naloženih",
                    modifier = Modifier.weight(1F),
                    style = MaterialTheme.typography.bodySmall
                )
                // This value decides whether the dropdown is expanded. The button sets it true,
                // and both dismissal and a pick set it back to false.
                Box(modifier = Modifier.weight(1.2F)) {
                    TextButton(
                        onClick = { sortMenu.value = true },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(text = sort.value.label) }
                    DropdownMenu(
                        expanded = sortMenu.value,
                        onDismissRequest = { sortMenu.value = false }
                    ) { InvoiceSortMenu(sort, scope, grid, sortMenu)(this) }
                }
            }

            // Appears only outside standalone mode and once at least 500 invoices are loaded. It
            // warns that filters cover only the loaded set and points to the reports screen for
            // full history.
            if (state.mode != OperatingMode.Standalone && result.loadedCount >= 500) {
                Text(
                    text = "Filtri veljajo za zadnjih 500 naloženih računov. Za celotno zgodovino po prostoru ali napravi odprite Poročila.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // A null callback hides the reports button entirely.
            reports?.let { openReports ->
                TextButton(onClick = openReports) {
                    Text(text = "Poročila")
                }
            }

            // Shown only while a premise or device is set. It resets both to "" but leaves period,
            // filter chip and sort untouched, and it does not clear focus.
            if (premise.value.isNotEmpty() || device.value.isNotEmpty()) {
                TextButton(onClick = {
                    premise.value = ""
                    device.value = ""
                    resetPosition(scope, grid)
                }) { Text(text = "Počisti filtre") }
            }
        }
    }


}
