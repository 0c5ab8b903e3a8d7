/*
 * Renders a button that imports a phone-scanned invoice into received invoices, or sends a
 * correction when the invoice is already accepted. On click it clears the confirmation flag and
 * passes a suspend block to scanImportPanelRun together with the busy, message, failure and retry
 * states. That block checks the company contract, prepares and validates the scan data, and picks
 * a VAT treatment for every line. It then reuses or revises the local record, checks the stored
 * original's hash, reserves a request in the journal and sends it, handing the result to
 * scanImportPanelAccept.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ScanImportButton(scope: CoroutineScope, journal: LocalOriginalJournal?, id: String?, saved: MutableState<JSONObject>, session: Session?, verify: suspend () -> Unit, api: DirApi, companyTax: MutableState<String?>, unavailable: MutableState<String>, dataText: String, choices: MutableState<List<String>>, store: InvoiceScanStore, onSaved: (JSONObject) -> Unit, openReceived: (String) -> Unit, confirm: MutableState<Boolean>, retryAllowed: MutableState<Boolean>, message: MutableState<String>, busy: MutableState<Boolean>, failure: MutableState<String>, accepted: JSONObject?) {
    // The confirm, retryAllowed, message, busy and failure states are not remember keys, so
    // changing only those keeps the same lambda.
    val onClick: () -> Unit = remember(scope, journal, id, saved, session, verify, api, companyTax, unavailable, dataText, choices, store, onSaved, openReceived) { {
        confirm.value = false
        scanImportPanelRun(scope, busy, message, failure, journal, id, retryAllowed, saved, {
            val checkedSession = session!!
            val checkedJournal = journal!!
            verify()
            val company = scanImportPanelContract(api, session, companyTax, unavailable)
            // A non-empty unavailable value left by the contract check aborts the import, with
            // that text as the error.
            unavailable.value.takeIf { it.isNotEmpty() }?.let { error(it) }
            val source = org.json.JSONObject(dataText)
            val prepared = InvoiceScanContract.prepareImport(source, company.text("buyer_tax_id"))
            require(prepared.ready) { prepared.blocking.first().toString() }
            val lines = prepared.data.getJSONArray("lines").objects()
            // A line's default category wins, and the user's choice at the same index is the
            // fallback. With two lines, no defaults and one choice, the second line gets "" and
            // the next check rejects it.
            val vatChoices = lines.mapIndexed { index, line -> InvoiceScanContract.defaultCategory(line).ifEmpty { choices.value.getOrElse(index) { "" } } }
            vatChoices.forEach { require(it.length > 0) { "Izberite davčno obravnavo postavk z 0 % DDV." } }
            // first throws if the store holds no record with this id.
            val current = store.records().first { it.text("id") == id }
            // A record already reviewed with identical data is reused, so repeating the import
            // creates no second revision.
            val reviewed = if (current.bool("reviewed") && current.optJSONObject("data")?.toString() == prepared.data.toString()) {
                current
            } else {
                store.revise(id!!, prepared.data, true, "Pregledano s sliko na telefonu in uvoženo med prejete račune")
            }
            onSaved(reviewed)
            val file = store.original(id!!)
            val exists = file.exists()
            // A missing original passes here and is reported to the payload through exists.
            require(!exists || InvoiceScanContract.hash(file.readBytes()) == reviewed.getString("original_sha256")) { "Izvirnik na telefonu ima drugo zgoščeno vrednost." }
            val payload = LocalOriginalContract.payload(reviewed, checkedSession.org.id, checkedJournal.installation(), vatChoices, "Pregledano s sliko na telefonu in uvoženo med prejete račune", exists)
            // An already accepted invoice is sent as a revision against its current server revisions.
            saved.value.optJSONObject("accepted")?.let { head ->
                val response = api.localOriginal(checkedSession, JSONObject().put("action", "get").put("installation_id", payload.getString("installation_id")).put("id", head.getString("id")))
                val invoice = response.getJSONObject("invoice")
                // The payload carries the server's current source and classification revisions,
                // read just above.
                payload.put("action", "revise").put("id", head.getString("id"))
                    .put("expected_source_revision", invoice.getInt("source_revision"))
                    .put("expected_classification_revision", invoice.getInt("classification_revision"))
            }
            // The request is reserved in the journal before it is sent, and saved is refreshed
            // from the journal entry.
            val requestId = checkedJournal.reserve(id!!, payload)
            saved.value = checkedJournal.read(id!!)
            val result = api.localOriginal(checkedSession, requestId)
            accept(api, session, journal, id, openReceived, retryAllowed, message, requestId, result)
        })
    } }
    // The label switches to the correction text when accepted is present.
    TextButton(onClick) { Text(if (accepted != null) "Pošlji popravek" else "Uvozi") }
}
