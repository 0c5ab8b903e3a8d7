/*
 * Renders one dropdown item per paired thermal printer. Picking an item stores that printer's
 * address and name in the shared output settings and closes the menu by clearing the shared menu
 * flag.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PrinterMenuContent(
    private val printers: MutableState<List<PairedThermalPrinter>>,
    private val settings: MutableState<OutputSettings>,
    private val printerMenu: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        printers.value.forEach { printer ->
            val onClick = remember(settings, printer) { { pickPrinter(printer, settings, printerMenu) } }
            DropdownMenuItem(
                text = { androidx.compose.material3.Text(printer.name) },
                onClick = onClick,
            )
        }
    }

    private fun pickPrinter(
        printer: PairedThermalPrinter,
        settings: MutableState<OutputSettings>,
        printerMenu: MutableState<Boolean>,
    ) {
        // Address and name are written in one copy so that the settings never hold an address from
        // one printer and a name from another.
        settings.value = settings.value.copy(printerAddress = printer.address, printerName = printer.name)
        // The menu closes only after the choice is stored.
        printerMenu.value = false
    }
}
