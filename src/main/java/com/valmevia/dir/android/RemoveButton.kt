/*
 * Renders a close icon that deletes the selected attachment from the store. A click first hides
 * the removal prompt, then passes the work to run with busy, error, store and rows. The block
 * refuses by throwing while the active entry still has a pending relay read, while metadata is
 * busy, or while the journal marks a pending import for the selection.
 */
package com.valmevia.dir.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class RemoveButton(
    private val scope: CoroutineScope,
    private val store: InvoiceScanStore,
    private val active: JSONObject?,
    private val metadataBusy: MutableState<Boolean>,
    private val journal: LocalOriginalJournal?,
    private val selected: MutableState<String>,
    private val dataText: MutableState<String>,
    private val remove: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val rows: MutableState<List<JSONObject>>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            remove.value = false
            run(scope, busy, error, store, rows) {
                // The relay check runs before the metadata and journal checks, so a pending relay
                // read is reported first.
                if (active?.optJSONObject("pending_relay") != null) throw IllegalStateException("Najprej preverite izid branja.")
                // Keep the copy while metadata is busy or the journal still has a pending import
                if (metadataBusy.value || journal?.read(selected.value)?.has("pending") == true) {
                    throw IllegalStateException("Najprej preverite izid uvoza.")
                }
                store.delete(selected.value)
                // Selection and text are cleared only after delete returns, so a throwing delete
                // leaves them on the entry that still exists.
                selected.value = ""
                dataText.value = ""
            }
        }) { Icon(Icons.Default.Close, "Odstrani prilogo") }
    }
}
