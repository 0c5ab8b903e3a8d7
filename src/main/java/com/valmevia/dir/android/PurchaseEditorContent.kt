/*
 * Builds one lazy-list item that holds the purchase document header and its fields, reading
 * current values from the data JSON and choice lists from boot. Plain field edits go through
 * purchaseEditorChange with the field key. Changing kind or source is first confirmed through ask,
 * and the suspending workspace call is then passed to run. Kind decides which sections appear:
 * source selection for bill and credit, a linked PUR document for credit, return and reversal, and
 * a ledger export section for bill, receipt and match.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

/**
 * Header and document fields of the purchase editor.
 */
internal fun LazyListScope.purchaseEditorContent(
    data: JSONObject,
    kind: String,
    editable: Boolean,
    boot: JSONObject?,
    workspace: PurchaseWorkspace,
    sourceLookup: String,
    setSourceLookup: (String) -> Unit,
    ask: (String, () -> Unit) -> Unit,
    run: (suspend () -> Unit) -> Unit,
    openSource: () -> Unit,
) {
    item {
        // The title uses the active record's id and state label, and falls back to the
        // new-document text when workspace.active is null.
        Text(workspace.active?.let { "PUR-${it.long("id")} · ${PurchaseContract.states[it.text("state")]}" } ?: "Nov dokument", style = MaterialTheme.typography.titleLarge)
        Text("Podknjiga nabave · brez plačil in izvoza v glavno knjigo.", style = MaterialTheme.typography.bodySmall)
        // Kind can only be chosen before a document exists, because the select is disabled once
        // workspace.active is set.
        ReportSelect("Vrsta", kind, PurchaseContract.kinds.map { ReportChoice(it.key, it.value) }, editable && workspace.active == null) {
            ask("Spremeni vrsto in zavrzi postavke?") { run { workspace.changeKind(it) } }
        }
        val supplier = data.text("supplier_id")
        // An empty-id choice comes first so that an unset supplier_id still matches an option;
        // when boot or its suppliers array is missing, that choice is the only one.
        ReportSelect(
            "Dobavitelj",
            supplier,
            listOf(ReportChoice("", "Izberite")) + boot?.getJSONArray("suppliers")?.objects().orEmpty()
                .map { ReportChoice(it.text("id"), it.text("name")) },
            editable,
        ) { purchaseEditorChange(workspace, "supplier_id", it) }
        OutlinedTextField(
            data.text("document_date"), { purchaseEditorChange(workspace, "document_date", it) },
            Modifier.fillMaxWidth(), enabled = editable, label = { Text("Datum (YYYY-MM-DD)") }, singleLine = true,
        )
        OutlinedTextField(
            data.text("external_ref"), { purchaseEditorChange(workspace, "external_ref", it) },
            Modifier.fillMaxWidth(), enabled = editable, label = { Text("Zunanja referenca") },
        )
        if (kind in setOf("bill", "credit")) {
            val source = data.text("source_public_id")
            ReportSelect(
                "Izvirnik dobavitelja",
                source,
                listOf(ReportChoice("", "Izberite izvirnik")) + boot?.getJSONArray("sources")?.objects().orEmpty()
                    .filter {
                        // Only sources whose candidate document_type fits the kind are offered:
                        // credit_note for credit and invoice for bill.
                        it.getJSONObject("candidate").text("document_type") ==
                            if (kind == "credit") "credit_note" else "invoice"
                    }.map {
                        val candidate = it.getJSONObject("candidate")
                        ReportChoice(it.text("public_id"), "${candidate.text("invoice_number")} · ${candidate.text("supplier_name")}")
                    },
                editable,
            ) {
                // Picking the blank placeholder does nothing, so a chosen source is never cleared
                // from this select.
                if (it.isNotBlank()) ask("Zamenjaj izvirnik in postavke?") { run { workspace.selectSource(it) } }
            }
            OutlinedTextField(
                sourceLookup, setSourceLookup,
                Modifier.fillMaxWidth(), enabled = editable,
                label = { Text("Šifra ali številka obstoječega dokumenta") }, singleLine = true,
            )
            // Loads the source from the free-text lookup instead of the list, and stays disabled
            // while the lookup is blank.
            OutlinedButton(
                { ask("Naloži izvirnik in zamenjaj postavke?") { run { workspace.loadSource(sourceLookup) } } },
                enabled = editable && sourceLookup.isNotBlank(),
            ) { Text("Zamenjaj izvirnik") }
            if (data.text("source_public_id").isNotBlank())
                // The open button appears only once source_public_id is set, and it is disabled
                // while the workspace is busy.
                OutlinedButton(onClick = openSource, enabled = !workspace.busy) { Text("Odpri izvirnik") }
            Row(verticalAlignment = Alignment.Top) {
                val confirmed = data.bool("source_reviewed")
                Checkbox(confirmed, 
                    { purchaseEditorChange(workspace, "source_reviewed", it) },
                    enabled = editable,
                )
                Text("Izvirnik, dobavitelja in zneske sem preveril.", modifier = Modifier.weight(1f))
            }
        }
        if (kind in setOf("credit", "return", "reversal")) {
            // A typed prefix is stripped, so "PUR-42" is stored as "42", matching the PUR-prefixed
            // display used in the title.
            OutlinedTextField(
                data.text("original_id"), { purchaseEditorChange(workspace, "original_id", it.removePrefix("PUR-")) },
                Modifier.fillMaxWidth(), enabled = editable,
                label = { Text("Povezan PUR dokument") }, singleLine = true,
            )
        }
        if (kind in setOf("bill", "receipt", "match")) {
            // The export reason is kept in rememberSaveable state rather than in data, so it is
            // not a document field, and it is gated by workspace.unlocked instead of editable.
            val note = rememberSaveable { mutableStateOf("") }
            OutlinedTextField(
                note.value,
                { note.value = it },
                Modifier.fillMaxWidth(), enabled = workspace.unlocked,
                label = { Text("Razlog glavnoknjižnega izvoza") }, singleLine = true,
            )
            OutlinedButton(
                { run { workspace.exportToLedger(note.value) } },
                enabled = workspace.unlocked && note.value.isNotBlank(),
            ) { Text("Potrdi izvoz v glavno knjigo") }
        }
        // Appears whenever the corrected_from_id key is present, whatever the kind.
        if (data.has("corrected_from_id")) Text("Popravek razveljavljenega PUR-${data.long("corrected_from_id")}")
    }
}
