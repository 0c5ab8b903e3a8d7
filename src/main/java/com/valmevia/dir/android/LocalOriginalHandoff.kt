/*
 * Imports a reviewed invoice scan into the server's received invoices and shows the matching card
 * for one scan id. A local journal entry per id records pending, accepted and rejected states, so
 * an unconfirmed request can be checked on the server before anything is sent again.
 * ScanImportPanel reads the journal, fetches the organisation's contract, prepares the scanned
 * JSON and picks one card state from the journal and record. Every server action goes through
 * run(), which allows one action at a time, turns refusals into messages via
 * localOriginalRefusalText and rereads the journal afterwards. Both accept() and retry() verify a
 * server read-back before the journal marks an entry readback_verified.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Attached to every upsert sent by retry(), and added to the pending copy that read-backs and
 * upsert responses are verified against, so both sides carry the same reason.
 */
private const val IMPORT_REASON =
    "Pregledano s sliko na telefonu in uvoženo med prejete račune"

/**
 * Several refusal codes share one message: both buyer mismatch codes, and the five amount or VAT
 * codes. Any other code falls to a generic text that embeds the raw code, so "foo" yields a
 * message containing "(foo)".
 */
fun localOriginalRefusalText(code: String): String = when (code) {
    "duplicate_conflict" ->
        "Ta račun (isti dobavitelj in številka) je že med prejetimi računi v dIR."
    "local_original_conflict" -> "Ta slika je že bila uvožena v dIR."
    "local_source_revision_conflict" ->
        "Račun je bil medtem spremenjen v dIR. Poskusite znova."
    "buyer_tax_mismatch", "buyer_company_mismatch" ->
        "Davčna prejemnika na računu ni davčna številka izbranega podjetja."
    "unsupported_currency" ->
        "Uvoz med prejete račune trenutno podpira samo račune v EUR."
    "totals_mismatch", "line_totals_mismatch", "invalid_vat_rate",
    "vat_rate_amount_mismatch", "invalid_tax_category" ->
        "dIR je zavrnil zneske ali DDV. Preverite osnovo, DDV in skupni znesek s sliko."
    else -> "dIR je zavrnil uvoz ($code). Preverite podatke s sliko."
}

/**
 * The data shown comes from dataText, which can differ from the data stored in record after
 * editing. onLock receives (locked, busy) from the first LaunchedEffect.
 */
@Composable
fun ScanImportPanel(
    session: Session?,
    journal: LocalOriginalJournal?,
    api: DirApi,
    store: InvoiceScanStore,
    record: JSONObject,
    dataText: String,
    enabled: Boolean,
    reviewed: List<JSONObject>,
    verify: suspend () -> Unit,
    openReceived: (String) -> Unit,
    onSaved: (JSONObject) -> Unit,
    onLock: (Boolean, Boolean) -> Unit,
    companyTax: MutableState<String?>,
    unavailable: MutableState<String>,
) {
    // Actions launched here are cancelled when the panel leaves composition; run() rethrows that
    // cancellation instead of reporting it.
    val scope = rememberCoroutineScope()
    val id = record.getString("id")
    // Keyed on id. A journal read that throws becomes a marker with storage_error, which blocks
    // import and keeps the caller locked. A null journal or a missing entry gives an empty object,
    // meaning nothing has been imported yet.
    val saved = remember(id) { mutableStateOf(runCatching { journal?.read(id) ?: JSONObject() }.getOrElse {
        JSONObject().put("storage_error", true)
    }) }
    val busy = remember { mutableStateOf(false) }
    val retryAllowed = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val failure = remember { mutableStateOf("") }
    val orgId = session?.org?.id
    // companyTax and unavailable are the page's, reset when the organisation changes and filled by
    // the contract fetch below: in the page's list the panel leaves the composition whenever it is
    // scrolled out of view (as on a phone), which would forget them.
    val confirm = remember { mutableStateOf(false) }
    // Nothing is shown until the scanned data parses as JSON.
    val data = dataText.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
    // Recomputed when the text or the contract's tax number changes. The buyer tax is the
    // contract's value when known. Otherwise, with a session, it is the scan's own buyer_tax_id,
    // with blank turned into null; without a session it is null.
    val prepared = remember(dataText, companyTax.value) {
        InvoiceScanContract.prepareImport(
            data,
            companyTax.value ?: session?.let { data.text("buyer_tax_id").ifBlank { null } },
        )
    }
    val unsupported = LocalOriginalContract.unsupportedFields(data)
    val lines = prepared.data.optJSONArray("lines")?.objects().orEmpty()
    // Holds one choice per line and is reset when the id or the line count changes. categories
    // takes each line's default category, else the user's choice, so a line with neither stays
    // empty and keeps the import button disabled.
    val choices = remember(id, lines.size) { mutableStateOf(List(lines.size) { "" }) }
    val categories = lines.mapIndexed { index, line ->
        InvoiceScanContract.defaultCategory(line)
            .ifEmpty { choices.value.getOrElse(index) { "" } }
    }
    val accepted = saved.value.optJSONObject("accepted")
    // True only when the journal's accepted entry passed read-back, the record is marked reviewed
    // and its stored data serializes exactly like dataText. Editing after import makes this false,
    // and the editable state then offers a correction.
    val upToDate = accepted != null && accepted.bool("readback_verified") &&
        record.bool("reviewed") && record.optJSONObject("data")?.toString() == dataText
    // Two kinds of warning, matched by their text, are dropped from display.
    val warnings = InvoiceScanContract.warnings(data, reviewed).filterNot {
        it.startsWith("Nov dobavitelj") ||
            it.contains("ne dokazuje pristnosti")
    }

    // Keyed on busy and the journal's serialized form, so the lock is reported again after every
    // change. The first argument is true while busy, while a request is pending or when the
    // journal cannot be read.
    LaunchedEffect(busy.value, saved.value.toString()) {
        onLock(busy.value || saved.value.has("pending") || saved.value.bool("storage_error"), busy.value)
    }
    // Runs once per organisation and only with a signed-in user and a journal. Import is available
    // only when enabled and can_write are true, contract_version is 1 and purchase_posting_allowed
    // is false. Any exception is swallowed, so both states keep their reset values. Once known it
    // is not fetched again, and the fetch finishes even if the panel leaves the composition meanwhile.
    LaunchedEffect(orgId) {
        if (session == null || session.userId <= 0L || journal == null || companyTax.value != null) return@LaunchedEffect
        withContext(NonCancellable) { try {
            val contract = api.localOriginal(session, JSONObject().put("action", "contract"))
            companyTax.value = contract.text("buyer_tax_id")
            unavailable.value = if (contract.bool("enabled") && contract.bool("can_write") &&
                contract.long("contract_version") == 1L &&
                !contract.bool("purchase_posting_allowed")
            ) "" else "Uvoz med prejete račune za izbrano podjetje ni na voljo (pravice ali paket)."
        } catch (_: Throwable) {
        } }
    }
    // A call made while busy returns at once, so two actions never overlap (scanImportPanelRun).
    fun run(block: suspend () -> Unit) =
        scanImportPanelRun(scope, busy, message, failure, journal, id, retryAllowed, saved, block)
    // This dialog is the only way to start an import from the editable state. Its title switches
    // to correction wording when the journal already holds an accepted entry.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                ScanImportButton(scope, journal, id, saved, session, verify, api, companyTax, unavailable, dataText, choices, store, onSaved, openReceived, confirm, retryAllowed, message, busy, failure, accepted)
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = false }) { Text("Prekliči") }
            },
            title = { Text(if (accepted == null) "Uvozi med prejete račune?" else "Pošlji popravek v dIR?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(prepared.data.text("supplier_name") + " · " + prepared.data.text("invoice_number"), style = MaterialTheme.typography.titleSmall)
                    // If reading or formatting the cent values throws, the totals line is skipped
                    // and the dialog still opens.
                    runCatching {
                        Text("Skupaj ${InvoiceScanContract.eur(InvoiceScanContract.cents(prepared.data, "gross_cents"))} · DDV ${InvoiceScanContract.eur(InvoiceScanContract.cents(prepared.data, "vat_cents"))}")
                    }
                    prepared.notes.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                    Text("Potrjujem, da sem podatke primerjal s sliko. Slika ostane na telefonu; račun bo v dIR označen kot nepreverjen izvirnik, knjiženje nabave ostane ročno.", style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }

    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Import needs a session whose userId is above zero and a journal; otherwise only a
            // sign-in hint is shown.
            if (session != null && session.userId > 0L && journal != null) {
                if (saved.value.bool("storage_error")) {
                    Text(
                        "Lokalnega dnevnika uvoza ni mogoče prebrati; uvoz je blokiran.",
                        color = MaterialTheme.colorScheme.error,
                    )
                } else {
                    // Order matters. A pending request is handled first, so the import button can
                    // never resend an unconfirmed request. Next comes an accepted entry that was
                    // not read back, then the up-to-date state, then the editable form.
                    when {
                        saved.value.has("pending") -> {
                            Text("Uvoz še ni potrjen.", style = MaterialTheme.typography.titleMedium)
                            Text("Preverite stanje. Ista zahteva se ne pošlje dvakrat.", style = MaterialTheme.typography.bodySmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // The first asks the server whether the request arrived; only when it
                                // did not may the same request be sent again (retryAllowed).
                                Button(enabled = !busy.value, onClick = { run { checkLocalOriginalStatus(api, session, saved, journal, id, openReceived, retryAllowed, message) } }) { Text("Preveri stanje") }
                                if (retryAllowed.value) {
                                    OutlinedButton(
                                        enabled = !busy.value,
                                        onClick = { run { fetchAndAcceptLocalOriginal(api, session, saved, journal, id, openReceived, retryAllowed, message) } },
                                    ) { Text("Poskusi znova") }
                                }
                            }
                            // Shown only when the entry is also marked rejected; it discards the
                            // entry so the import can start over.
                            if (saved.value.has("rejected")) {
                                TextButton(
                                    enabled = !busy.value,
                                    onClick = { run { discardRejectedOriginal(journal, id) } },
                                ) { Text("Začni znova") }
                            }
                        }
                        // Has a server acknowledgement but no verified read-back; the invoice is
                        // read back before it opens.
                        accepted != null && !accepted.bool("readback_verified") -> {
                            Text("Prejšnji uvoz ima potrdilo, vendar podatki še niso preverjeni z branjem strežnika.")
                            OutlinedButton(
                                enabled = !busy.value,
                                onClick = { run { openAcceptedInvoice(api, session, accepted, journal, openReceived) } },
                            ) { Text("Preveri branje") }
                        }
                        upToDate -> {
                            Text("✓ Uvoženo med prejete račune", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                            // accepted is non-null here because upToDate requires it.
                            Button(enabled = !busy.value, onClick = { openReceived(accepted!!.getString("id")) }, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("Odpri račun") }
                        }
                        else -> {
                            if (accepted != null) Text("Račun je že v dIR. Spremenjene podatke lahko pošljete kot popravek.", style = MaterialTheme.typography.bodySmall)
                            prepared.blocking.forEach { Text("• $it", color = MaterialTheme.colorScheme.error) }
                            if (unsupported.isNotEmpty()) {
                                Text(
                                    "Za celovit uvoz je potrebna posodobitev strežnika, ki še ne sprejme teh podatkov: ${
                                        LocalOriginalContract.unsupportedLabels(data).joinToString()
                                    }. Celoten račun in vse postavke ostajajo shranjeni na telefonu.",
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                            if (unavailable.value.isNotBlank()) Text(unavailable.value, color = MaterialTheme.colorScheme.error)
                            // Shown when any line's quantity text contains a comma.
                            if (lines.any { it.text("quantity").contains(',') }) {
                                Text("Pri uvozu se decimalna vejica količine zapiše kot pika z isto vrednostjo. Izvirni zapis ostane shranjen na telefonu.", style = MaterialTheme.typography.bodySmall)
                            }
                            prepared.notes.forEach { Text("ℹ $it", style = MaterialTheme.typography.bodySmall) }
                            warnings.forEach { Text("⚠ $it", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall) }
                            lines.forEachIndexed { index, line ->
                                if (InvoiceScanContract.defaultCategory(line).isEmpty()) {
                                    // A line without a default category gets a picker with an
                                    // empty "choose" entry plus every category except "standard".
                                    // The list is copied before the change, so the state gets a
                                    // new value and recomposes.
                                    ReportSelect("Postavka ${index + 1} ima 0 % DDV – obravnava", choices.value.getOrElse(index) { "" }, listOf(ReportChoice("", "Izberite po računu")) + LocalOriginalContract.categories.filterKeys { it != "standard" }.map { ReportChoice(it.key, it.value) }, enabled && !busy.value) { next ->
                                        choices.value = choices.value.toMutableList().also { it[index] = next }
                                    }
                                }
                            }
                            // Enabled only when the caller allows it, nothing is running, the
                            // prepared data is ready, no unsupported fields exist, the contract
                            // left no unavailability text and every line has a category.
                            Button(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                                enabled = enabled && !busy.value && prepared.ready && unsupported.isEmpty() &&
                                    unavailable.value.isEmpty() && categories.all { it.isNotEmpty() },
                                onClick = { confirm.value = true },
                            ) { Text(if (accepted == null) "Uvozi" else "Pošlji popravek") }
                        }
                    }
                    // Shown under whichever state is active, so a failure stays visible after the
                    // journal is reread.
                    if (failure.value.isNotBlank()) Text(failure.value, color = MaterialTheme.colorScheme.error)
                    // Hidden once up to date, so the check-mark state replaces the success text.
                    if (message.value.isNotBlank() && !upToDate) Text(message.value, style = MaterialTheme.typography.bodySmall)
                }
            } else Text("Za uvoz med prejete račune se prijavite v dIR. Podatki ostanejo shranjeni na telefonu.")
        }
    }
}

/**
 * Runs one import step of the panel: a call made while busy returns at once, so two actions never
 * overlap. Old message and failure texts are cleared before the block starts. The finally branch
 * always rereads the journal, so the card reflects whatever the block wrote, even after a failure.
 */
internal fun scanImportPanelRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    failure: MutableState<String>,
    journal: LocalOriginalJournal?,
    id: String?,
    retryAllowed: MutableState<Boolean>,
    saved: MutableState<JSONObject>,
    block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    message.value = ""
    failure.value = ""
    scope.launch {
        try {
            block()
        } catch (t: CancellationException) {
            // CancellationException is an Exception, so without this branch it would be shown
            // as a failure.
            throw t
        } catch (refusal: LocalOriginalRefusal) {
            // Journal errors here are ignored so that the refusal text is still shown.
            runCatching {
                journal?.reject(id!!, refusal.reason)
                journal?.discardRejected(id!!)
            }
            retryAllowed.value = false
            failure.value = localOriginalRefusalText(refusal.reason)
        } catch (error: Exception) {
            retryAllowed.value = false
            // The pending check uses both the state and a fresh journal read, because the
            // block may have written a pending entry that the state does not show yet.
            val rejectedPending = saved.value.has("pending") ||
                runCatching { journal?.read(id!!)?.has("pending") }.getOrNull() == true
            failure.value =
                if (rejectedPending) {
                    "Uvoz ni potrjen (${error.message.orEmpty()}). Preverite stanje; " +
                        "zahteva se ne pošlje dvakrat."
                } else {
                    error.message.orEmpty()
                }
        } finally {
            saved.value = runCatching { journal?.read(id!!) ?: JSONObject() }.getOrElse {
                JSONObject().put("storage_error", true)
            }
            busy.value = false
        }
    }
}

/** Reads the company's import contract into the panel's states and returns it. */
internal suspend fun scanImportPanelContract(api: DirApi, session: Session, companyTax: MutableState<String?>, unavailable: MutableState<String>): JSONObject {
    val contract = api.localOriginal(session, JSONObject().put("action", "contract"))
    companyTax.value = contract.text("buyer_tax_id")
    unavailable.value = if (contract.bool("enabled") && contract.bool("can_write") &&
        contract.long("contract_version") == 1L && !contract.bool("purchase_posting_allowed")
    ) "" else "Uvoz med prejete račune za izbrano podjetje ni na voljo (pravice ali paket)."
    return contract
}

/**
 * Takes the server's acknowledgement of the reserved request: it must accept what was sent, the
 * invoice read back by id and installation must hold it, and only then does the journal mark the
 * entry accepted (readback_verified) and the invoice open in Prejeti računi.
 */
internal suspend fun accept(
    api: DirApi, session: Session?, journal: LocalOriginalJournal?, id: String?, openReceived: (String) -> Unit,
    retryAllowed: MutableState<Boolean>, message: MutableState<String>, pending: JSONObject, result: JSONObject,
) {
    val upsert = LocalOriginalContract.accepted(result, pending)
    val readback = api.localOriginal(
        session!!,
        JSONObject().put("action", "get").put("id", upsert.getString("id"))
            .put("installation_id", pending.getString("installation_id")),
    )
    LocalOriginalContract.verifyReadback(readback, upsert, pending)
    upsert.put("readback_verified", true)
    journal!!.complete(id!!, pending, upsert)
    retryAllowed.value = false
    message.value = "Račun je uvožen med prejete račune."
    openReceived(upsert.getString("id"))
}
