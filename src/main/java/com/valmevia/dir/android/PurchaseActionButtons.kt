/*
 * Shows a purchase document's workflow buttons in a flow row. The active document's state and the
 * boot permission flags decide which buttons appear, and the workspace's editable, unlocked and
 * dirty flags decide which are enabled. Each click passes a suspend action to run, while post and
 * cancel first go through ask.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PurchaseActionButtons(
    workspace: PurchaseWorkspace,
    run: (suspend () -> Unit) -> Unit,
    boot: JSONObject?,
    ask: (String, () -> Unit) -> Unit,
) {
    val active = workspace.active
    // A null active document is not treated as a draft, so only the save button shows for it.
    val draft = active != null && active.text("state") == "draft"
    if (active == null || draft) Button({ run { workspace.save() } }, enabled = workspace.editable) { Text("Sačuvaj") }
    if (draft && boot != null && boot.bool("canPost")) {
        // Approve needs no unsaved changes, so an edited draft must be saved first.
        Button({ run { workspace.mutate("approve") } }, enabled = workspace.unlocked && !workspace.dirty) { Text("Odobri") }
    }
    if (active != null && active.text("state") == "approved" && boot != null && boot.bool("canPost")) {
        Button({ ask("Knjiži pregledani dokument?") { run { workspace.mutate("post") } } }, enabled = workspace.unlocked && !workspace.dirty) { Text("Knjiži") }
        // Unlike posting, reopening stays enabled while the workspace has unsaved changes.
        OutlinedButton({ run { workspace.mutate("reopen") } }, enabled = workspace.unlocked) { Text("Vrati u draft") }
    }
    if (draft && boot != null && boot.bool("canPrepare")) TextButton({ ask("Prekliči osnutek?") { run { workspace.mutate("cancel") } } }, enabled = workspace.unlocked) { Text("Prekini osnutak") }
}
