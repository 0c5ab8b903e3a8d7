/*
 * Renders the editing controls for a purchase document inside a lazy list item. These are an
 * add-line button, a toggleable set of account-label fields, a submission-reason field and a
 * prepare button. Every data change is passed as a lambda to the workspace's edit, which hands it
 * the JSONObject to mutate. Reason and prepare are enabled only when the workspace is unlocked and
 * boot reports canPrepare.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.PurchaseEditorItemContent(
    kind: String,
    w: PurchaseWorkspace,
    editable: Boolean,
    boot: JSONObject?,
    data: JSONObject,
    runner: (suspend () -> Unit) -> Unit,
    ask: (String, () -> Unit) -> Unit
) {
    // Only bill, credit and reversal hide the add button; any other kind string, including an
    // unknown one, shows it.
    if (kind !in setOf("bill", "credit", "reversal")) {
        OutlinedButton(
            {
                w.edit {
                    // The new line keeps its numbers as strings: quantity "1", cost "0.00", a 1/1
                    // conversion and original_position "0". Ids start empty and allocations start
                    // as an empty array. getJSONArray throws if "lines" is missing.
                    it.getJSONArray("lines").put(JSONObject().put("description", "").put("purpose", "stock")
                        .put("quantity", "1").put("_cost", "0.00").put("conversion_n", "1").put("conversion_d", "1")
                        .put("item_id", "").put("warehouse_id", "").put("allocations", JSONArray())
                        .put("original_position", "0"))
                }
            },
            enabled = editable
        ) { Text("Dodaj postavko") }
    }
    // rememberSaveable keeps the toggle across configuration changes, and the labels start hidden.
    var accounts by rememberSaveable { mutableStateOf(false) }
    TextButton({ accounts = !accounts }) { Text(if (accounts) "Skrij oznake" else "Pokaži oznake") }
    if (accounts) {
        Text(
            "Preverite oznake za ta dokument. To niso samodejno določeni konti za izvoz v glavno knjigo.",
            style = MaterialTheme.typography.bodySmall
        )
        // There is one field per PurchaseContract.accounts entry, and each keystroke stores the
        // raw value under its key. getJSONObject throws if data lacks "accounts".
        for ((key, label) in PurchaseContract.accounts) OutlinedTextField(
            data.getJSONObject("accounts").text(key), { value ->
                w.edit { it.getJSONObject("accounts").put(key, value) }
            }, Modifier.fillMaxWidth(), editable, label = { Text(label) }, singleLine = true
        )
    }
    OutlinedTextField(
        w.reason, w::updateReason, Modifier.fillMaxWidth(),
        w.unlocked && boot != null && boot.bool("canPrepare"),
        label = { Text("Razlog predložitve") }
    )
    FlowRow(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The button also requires not busy. The runner call sits inside the confirmation lambda,
        // so prepare starts only after the user accepts.
        OutlinedButton(
            { ask("Pripravi dokument?") { runner { w.prepare() } } },
            enabled = w.unlocked && !w.busy && boot != null && boot.bool("canPrepare")
        ) { Text("Pripravi") }
    }
}
