/*
 * Adds export and reload buttons for an open purchase document to a FlowRow.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PurchaseEditorActionsRow(
    print: (Boolean) -> Unit,
    w: PurchaseWorkspace,
    ask: (String, () -> Unit) -> Unit,
    runner: (suspend () -> Unit) -> Unit,
    doc: JSONObject
) {
    // Export needs an unlocked workspace with no unsaved changes; print receives whether to also
    // print.
    OutlinedButton({ print(false) }, enabled = w.unlocked && !w.dirty) {
        Text("Izvozi brez tiskanja")
    }
    OutlinedButton({ print(true) }, enabled = w.unlocked && !w.dirty) { Text("Izvozi in natisni") }
    // Reload asks for confirmation, then reopens by the document's id, and it is blocked while
    // busy or while pending is set.
    OutlinedButton(
        { ask("Ponovno preberi dokument in zavrzi vnos?") { runner { w.open(doc.long("id")) } } },
        enabled = !w.busy && w.pending == null
    ) { Text("Ponovno preberi") }
}
