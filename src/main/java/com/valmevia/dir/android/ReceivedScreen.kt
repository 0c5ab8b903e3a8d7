/*
 * The "Prejeti računi" page: the company's received invoices from the portal
 * (received-invoice-admin.php). It lists and searches them (receivedSearch), opens one for review
 * (receivedGet; a scanned invoice opens focused on its id) and classifies its lines, expense group
 * and note (receivedClassify through the reserved intake write), then reloads the history. Every
 * portal step runs through receivedContentRun with the page's shared states.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each piece of page state lives in a remembered holder created here, and the same holders go to
 * the helper classes and functions below, so a write by any helper recomposes this screen. Without
 * a session the function returns before creating any state.
 */
@Composable
fun ReceivedScreen(state: DirState, modifier: Modifier, focus: String?) {
    val session = state.session ?: return
    val context = LocalContext.current
    // The API client is re-created when the context or the organisation id changes, and that new
    // instance also restarts the LaunchedEffect keyed on api.
    val api = remember(context, session.org.id) { DirApi(context, session.org.id) }
    val scope = rememberCoroutineScope()
    val search = remember { mutableStateOf("") }
    val filter = remember { mutableStateOf("") }
    val dateFrom = remember { mutableStateOf("") }
    val dateTo = remember { mutableStateOf("") }
    // The defaults match choices offered by ReceivedContentSearchItem: "date_desc" for sort and
    // "25" for page size. Page size is kept as text so that "all" can be stored.
    val sort = remember { mutableStateOf("date_desc") }
    val pageSize = remember { mutableStateOf("25") }
    // Holds the last query sent without a cursor. Next-page requests reuse it, so field edits made
    // after a search change nothing until the next refresh.
    val appliedQuery = remember { mutableStateOf(JSONObject()) }
    val page = remember { mutableStateOf<JSONObject?>(null) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf<JSONObject?>(null) }
    val doc = remember { mutableStateOf<JSONObject?>(null) }
    // The classification revision of the open invoice. persistReceivedContent stores it in the
    // draft as expected_revision.
    val baseline = remember { mutableStateOf(0L) }
    // One purpose id per invoice line, by index. A line past the end of the list shows
    // "unclassified".
    val categories = remember { mutableStateOf(emptyList<String>()) }
    val note = remember { mutableStateOf("") }
    val expenseGroup = remember { mutableStateOf("") }
    val recovery = remember { mutableStateOf("") }
    val conflict = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val history = remember { mutableStateOf(emptyList<JSONObject>()) }
    val supplier = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val filtersExpanded = remember { mutableStateOf(false) }
    val contextRecovery = remember { mutableStateOf(false) }
    // Written through setReceivedContentWorkflowLocked. While it is true, every line select is
    // disabled.
    val workflowLocked = remember { mutableStateOf(false) }
    val discard = remember { mutableStateOf(false) }
    // Starts from the session's capabilities and is re-created for a new session.
    // setReceivedContentRights can replace it later.
    val rights = remember(session) { mutableStateOf(session.capabilities) }
    // Read from session.capabilities, not from the rights holder, so replacing rights leaves
    // writable unchanged.
    val writable = "received.write" in session.capabilities
    // Edits not (yet) held in the local draft of the open invoice.
    val dirty = doc.value?.let { d -> api.intakeDraft(session, "classification")?.takeIf { it.text("id") == d.text("public_id") }?.let { draft ->
        draft.optJSONArray("line_classifications")?.strings() != categories.value || draft.text("note") != note.value || draft.text("expense_group") != expenseGroup.value
    } ?: false } ?: false
    // Binds receivedContentRun to this page's shared holders, so each caller supplies only its
    // block. A call made while busy is dropped.
    fun run(block: suspend () -> Unit) = receivedContentRun(scope, busy, error, api, session, conflict, contextRecovery, pending, block)
    // Runs on first composition and again whenever api or session changes. focus is not a key, so
    // a new focus value alone does not rerun it. The work goes through run, so it sets busy and
    // reports errors in the same way as a button press.
    LaunchedEffect(api, session) {
        run {
            receivedContentInit(api, session, focus, search, filter, dateFrom, dateTo, sort, pageSize, appliedQuery, page, cursor, pending,
                doc, baseline, categories, note, expenseGroup, recovery, conflict, error, history, supplier)
        }
    }
    LazyColumn(modifier, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Prejeti računi", style = MaterialTheme.typography.headlineSmall) }
        // The error item is composed only while the message is non-blank. receivedContentRun
        // clears the message at the start of each step.
        if (error.value.isNotBlank()) item { ReceivedContentItem(error) }
        // After the portal reported another company, the page switches back to its own and reloads.
        if (contextRecovery.value) item {
            ReceivedContentRunButton(scope, api, session, rights, doc, pending, baseline, categories, note, expenseGroup, recovery, conflict, error,
                history, supplier, search, filter, dateFrom, dateTo, sort, pageSize, appliedQuery, page, cursor, contextRecovery, busy)
        }
        // The invoice items exist only while doc is set. org.json's getJSONObject and getJSONArray
        // throw when candidate or lines is missing.
        doc.value?.let { d ->
            val candidate = d.getJSONObject("candidate")
            val lines = candidate.getJSONArray("lines").objects()
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${candidate.text("supplier_name")} · ${candidate.text("invoice_number")}", style = MaterialTheme.typography.titleMedium)
                    // The version shown is the baseline revision the next classification is made
                    // against, not a revision read from the candidate.
                    Text("${candidate.text("issue_date")} · ${InvoiceScanContract.eur(ReceivedWorkflow.signedInteger(candidate, "gross_cents"))} · različica razvrstitve ${baseline.value}")
                    if (d.text("source_kind") == "local_original") Text("Nepreverjen izvirnik s telefona", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Line i edits categories[i]. A select is enabled only when the user has the write
            // right, no step is running, the workflow is not locked and no classification intake
            // is pending.
            items(lines.size) { index ->
                ReportSelect("${index + 1}. ${lines[index].text("description")}", categories.value.getOrElse(index) { "unclassified" },
                    IntakeContract.purposes.map { ReportChoice(it.key, it.value) }, writable && !busy.value && !workflowLocked.value && pending.value == null,
                    select = ReceivedContentCategoryChange(categories, index, expenseGroup, doc, api, session, baseline, note, error))
            }
            item {
                ReceivedContentItemContent(writable, api, session, expenseGroup, busy, workflowLocked, pending, conflict, categories, doc, baseline, note, error,
                    scope, d, dirty, recovery, history, contextRecovery, search, filter, dateFrom, dateTo, sort, pageSize, appliedQuery, page, cursor, discard).run { Content() }
            }
            // pending is refreshed at the end of every step, so this item appears or disappears
            // after each run.
            if (pending.value != null) item {
                IntakeContentItem(scope, api, session, writable, recovery, doc, baseline, categories, note, expenseGroup, conflict, error, busy, contextRecovery, pending, discard).run { Content() }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Reloads the same invoice by public_id without a draft, so
                    // bindReceivedContent puts back the server's lines and expense group, empties
                    // the note and clears conflict.
                    if (conflict.value) OutlinedButton({ run { receivedContentLoad(api, session, doc, baseline, categories, note, expenseGroup, recovery, conflict, error, history, supplier, d.getString("public_id")) } }) {
                        Text("Račun je bil medtem spremenjen – preberi znova")
                    }
                    history.value.forEach {
                        Text("Različica ${it.text("revision")} · ${it.text("created_at")} · ${it.text("note")}", style = MaterialTheme.typography.bodySmall)
                    }
                    // One button per attachment. Each purchase runs as a normal step, so it is
                    // blocked while busy and its error goes to the page.
                    d.getJSONArray("attachments").objects().forEach { a ->
                        OutlinedButton(enabled = !busy.value, onClick = { run { receivedContentPurchase(api, session, d, a, context) } }) {
                            with(ReceivedContentOriginalLabel(a)) { Content() }
                        }
                    }
                    // Only clears doc. The listing, the search fields and any saved draft stay as
                    // they are.
                    OutlinedButton({ doc.value = null }) { Text("Zapri račun") }
                }
            }
            item { ReceivedContentWorkflowItem(d, session, api, dirty, rights, busy, pending, doc, baseline, categories, note, expenseGroup, recovery, conflict, workflowLocked, contextRecovery) }
        }
        // The search controls come after the open invoice's items, so an open invoice is shown
        // above the search and the list.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ReceivedContentSearchItem(scope, api, session, search, busy, filtersExpanded, dateFrom, dateTo, sort, pageSize, filter, appliedQuery,
                    page, cursor, error, conflict, contextRecovery, pending).run { Content() }
            }
        }
        // There are no rows until the first listing arrives. public_id is used as the lazy-list
        // key, and keys must be unique within the list.
        val rows = page.value?.getJSONArray("items")?.objects().orEmpty()
        items(rows, key = { it.text("public_id") }) { row ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${row.text("supplier_name")} · ${row.text("invoice_number")}", style = MaterialTheme.typography.titleMedium)
                    // Each row must carry a payment object, or getJSONObject throws while the list
                    // is composed.
                    Text("${row.text("issue_date")} · ${IntakeContract.purposeLabel(row.text("classification"))} · " +
                        ReceivedWorkflow.paymentLabel(row.getJSONObject("payment").text("state")))
                    // Disabled while a classification intake is pending, so no other invoice can
                    // be opened until that outcome is handled.
                    OutlinedButton(enabled = !busy.value && pending.value == null, onClick = {
                        run {
                            val id = row.getString("public_id")
                            // The saved draft is laid over the invoice only when its id equals
                            // this row's public_id. A draft for any other invoice is left unused.
                            receivedContentLoad(api, session, doc, baseline, categories, note, expenseGroup, recovery, conflict, error, history, supplier, id,
                                api.intakeDraft(session, "classification")?.takeIf { it.text("id") == id })
                        }
                    }) { Text("Pregledaj in potrdi") }
                }
            }
        }
        // The "Naslednja stran" button exists only while the last listing returned a cursor.
        cursor.value?.let { next ->
            item {
                OutlinedButton(enabled = !busy.value, onClick = {
                    run { receivedContentListing(api, session, search, filter, dateFrom, dateTo, sort, pageSize, appliedQuery, page, cursor, next) }
                }) { Text("Naslednja stran") }
            }
        }
    }
    // The dialog is open while discard is true. Only the confirm button acts, and cancelling just
    // closes it.
    if (discard.value) AlertDialog(
        onDismissRequest = { discard.value = false },
        title = { Text("Zavrzi osnutek razvrstitve?") },
        text = { Text("Lokalni osnutek se izbriše, račun se znova prebere s strežnika.") },
        confirmButton = {
            ReceivedContentButton(scope, api, session, discard, pending, doc, baseline, categories, note, expenseGroup, recovery, conflict, error,
                history, supplier, busy, contextRecovery)
        },
        dismissButton = { TextButton({ discard.value = false }) { Text("Prekliči") } },
    )
}

/**
 * Runs one portal step of the page: at most one at a time (busy), the error of the last step, and
 * afterwards the pending "classification" intake, which locks classifying until its outcome is
 * checked. An organisation change marks contextRecovery, a revision conflict marks conflict.
 */
internal fun receivedContentRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    api: DirApi,
    session: Session,
    conflict: MutableState<Boolean>,
    contextRecovery: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    block: suspend () -> Unit,
) {
    // The check and the set both run before launch, so a call made while a step is running returns
    // at once and is not queued.
    if (busy.value) return
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Example: status 409 with code "org_changed" sets only contextRecovery; status 409
            // with any other code sets conflict. The message is shown in both cases.
            if (e.code == "org_changed") contextRecovery.value = true
            if (e.status == 409 && e.code != "org_changed") conflict.value = true
            error.value = e.message ?: "Dejanje ni uspelo."
        } catch (e: Exception) {
            error.value = e.message ?: "Dejanje ni uspelo."
        } finally {
            // Runs after success and after failure. runCatching turns a failed lookup into null,
            // so no exception escapes the finally block.
            pending.value = runCatching { api.pendingIntake(session, "classification") }.getOrNull()
            // Cleared last, so the controls come back only after pending has been refreshed.
            busy.value = false
        }
    }
}

/** Lists received invoices for the current search, filter, dates, sort and page size; a cursor continues the applied query. */
internal suspend fun receivedContentListing(
    api: DirApi, session: Session, search: MutableState<String>, filter: MutableState<String>, dateFrom: MutableState<String>,
    dateTo: MutableState<String>, sort: MutableState<String>, pageSize: MutableState<String>, appliedQuery: MutableState<JSONObject>,
    page: MutableState<JSONObject?>, cursor: MutableState<String?>, cursorOverride: String? = null,
) {
    // Page sizes that are not integers fall back to 100. For example, "50" gives 50, and "all"
    // gives 100.
    val limit = pageSize.value.toIntOrNull() ?: 100
    // Reparsing the text builds a separate object, so adding the cursor leaves the stored applied
    // query without one.
    val query = if (cursorOverride != null) JSONObject(appliedQuery.value.toString()).put("cursor", cursorOverride)
    else ReceivedWorkflow.query(search.value, filter.value, dateFrom.value, dateTo.value, sort.value, limit)
    val result = api.intakeRead(session, false, "receivedSearch", query)
    // Updated only for a fresh search, and only after the read succeeds. If the read throws, the
    // previous query and page stay.
    if (cursorOverride == null) appliedQuery.value = query
    page.value = result
    // org.json's isNull is also true when the key is absent, so a missing next_cursor ends paging.
    cursor.value = if (result.isNull("next_cursor")) null else result.getString("next_cursor")
}

/** Shows a draft invoice as the server holds it: its revision becomes the baseline of the next classification. */
internal fun bindReceivedContent(
    doc: MutableState<JSONObject?>, baseline: MutableState<Long>, categories: MutableState<List<String>>, note: MutableState<String>,
    expenseGroup: MutableState<String>, recovery: MutableState<String>, conflict: MutableState<Boolean>, invoice: JSONObject,
) {
    doc.value = invoice
    // Becomes the expected revision of any later draft of this invoice.
    baseline.value = IntakeContract.integer(invoice, "classification_revision")
    categories.value = invoice.getJSONArray("line_classifications").let { list -> (0 until list.length()).map(list::getString) }
    expenseGroup.value = invoice.text("expense_group")
    // The note always starts empty and is not taken from the invoice. Recovery and conflict are
    // reset for the newly bound copy.
    note.value = ""
    recovery.value = ""
    conflict.value = false
}

/** Opens one received invoice with its classification history; a local draft of the same invoice is laid over it. */
internal suspend fun receivedContentLoad(
    api: DirApi, session: Session, doc: MutableState<JSONObject?>, baseline: MutableState<Long>, categories: MutableState<List<String>>,
    note: MutableState<String>, expenseGroup: MutableState<String>, recovery: MutableState<String>, conflict: MutableState<Boolean>,
    error: MutableState<String>, history: MutableState<List<JSONObject>>, supplier: MutableState<String>, id: String, draft: JSONObject? = null,
) {
    // If this read throws, nothing is bound and the previous invoice and history stay.
    val invoice = api.intakeRead(session, false, "receivedGet", JSONObject().put("id", id)).getJSONObject("invoice")
    bindReceivedContent(doc, baseline, categories, note, expenseGroup, recovery, conflict, invoice)
    supplier.value = invoice.getJSONObject("candidate").text("supplier_name")
    // The draft replaces the line classifications only when it has that array. The note and the
    // expense group are always taken from the draft.
    draft?.let {
        it.optJSONArray("line_classifications")?.let { list -> categories.value = (0 until list.length()).map(list::getString) }
        note.value = it.text("note")
        expenseGroup.value = it.text("expense_group")
    }
    error.value = ""
    // History is read after the invoice is bound. If this read fails, the new invoice stays shown
    // while the history list still holds its earlier value.
    history.value = api.intakeRead(session, false, "receivedClassificationHistory", JSONObject().put("id", id)).getJSONArray("items").objects()
}

/** Keeps the open invoice's edits (lines, note, expense group) as the local classification draft. */
internal fun persistReceivedContent(
    doc: MutableState<JSONObject?>, api: DirApi, session: Session, baseline: MutableState<Long>, categories: MutableState<List<String>>,
    note: MutableState<String>, expenseGroup: MutableState<String>, error: MutableState<String>,
) {
    // With no open invoice, nothing is saved.
    val d = doc.value ?: return
    try {
        // The draft is keyed by public_id. The dirty check in ReceivedScreen compares it with the
        // open invoice by that id.
        api.saveIntakeDraft(session, "classification", JSONObject().put("id", d.getString("public_id")).put("expected_revision", baseline.value)
            .put("line_classifications", JSONArray(categories.value)).put("note", note.value).put("expense_group", expenseGroup.value))
    } catch (e: Exception) {
        // A save failure is shown in error and not rethrown. This function is not a suspend
        // function and does not go through receivedContentRun, so busy is never set.
        error.value = e.message ?: "Osnutka ni mogoče shraniti."
    }
}

/**
 * These accessors read or write the holder's value directly and have no other effect.
 */
internal fun receivedContentRights(rights: MutableState<Set<String>>) = rights.value
internal fun setReceivedContentRights(rights: MutableState<Set<String>>, value: Set<String>) { rights.value = value }
internal fun receivedContentBusy(busy: MutableState<Boolean>) = busy.value
internal fun receivedContentPending(pending: MutableState<JSONObject?>) = pending.value
internal fun setReceivedContentWorkflowLocked(workflowLocked: MutableState<Boolean>, value: Boolean) { workflowLocked.value = value }
internal fun setReceivedContentContextRecovery(contextRecovery: MutableState<Boolean>, value: Boolean) { contextRecovery.value = value }
