/*
 * Shows the header of the current stocktake and a picker that adds items to it. Every edit builds
 * a new Stocktake from current with copy and writes it into the shared draft state, and the caller
 * picks up the change on recomposition. Fields are locked while busy, when not writable, or once
 * the stocktake is posted. The add-item picker is hidden in the last two cases.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.StocktakeDraftItem(
    current: Stocktake,
    writable: Boolean,
    draftState: MutableState<Stocktake?>,
    dirState: DirState,
    busyState: MutableState<Boolean>,
) {
    var draft by draftState
    val busy by busyState
    // An id of zero or less marks a stocktake that was never saved, so it gets the new-stocktake
    // title.
    Text(
        "${if (current.id > 0) "INV-${current.id}" else "Nova inventura"} · " +
            if (current.posted) "Knji\u017eeno" else "Osnutek",
        style = MaterialTheme.typography.titleLarge,
    )
    OutlinedTextField(
        value = current.countedOn,
        onValueChange = { draft = current.copy(countedOn = it) },
        modifier = Modifier.fillMaxWidth(),
        enabled = writable && !busy && !current.posted,
        label = { Text("Datum štetja") },
    )
    OutlinedTextField(
        value = current.note,
        onValueChange = { draft = current.copy(note = it) },
        modifier = Modifier.fillMaxWidth(),
        enabled = writable && !busy && !current.posted,
        label = { Text("Opomba") },
    )
    if (!current.posted && writable) {
        // The selected value is always empty, so the picker falls back to its placeholder after
        // each pick.
        ReportSelect(
            "Dodaj artikel",
            "",
            // Only active stock-tracked items that are not yet on the stocktake.
            listOf(ReportChoice("", "Izberite artikel")) + dirState.catalogue
                .filter {
                    // Leaving out items that already have a line keeps each item on the stocktake
                    // at most once.
                    it.trackStock && it.active && current.lines.none { line -> line.itemId == it.id }
                }.map { ReportChoice(it.id.toString(), "${it.code} · ${it.name}") },
            !busy,
            select = {
                if (it.isNotEmpty()) {
                    // The empty placeholder is skipped by the check above, so toLong only receives
                    // catalogue ids.
                    val id = it.toLong()
                    // The line's name comes from the catalogue entry and becomes empty if that id
                    // is not found.
                    draft = current.copy(lines = current.lines + StocktakeLine(
                        itemId = id,
                        itemLabel = dirState.catalogue.firstOrNull { item -> item.id == id }?.name.orEmpty(),
                    ))
                }
            },
        )
    }
}
