/*
 * Renders the purchase subledger screen for a connected company, builds the summary text for one
 * purchase document and exports that text to a paged PDF. PurchaseScreen owns a DirApi and
 * PurchaseWorkspace keyed to the session's user and organisation. It loads data on entry and sends
 * every network action through one request helper, which tracks busy and error state and re-reads
 * the pending purchase intent. Unsaved edits are guarded by a discard dialog before navigation.
 * purchaseSummary produces the flat text lines that purchasePdf wraps and paginates, and the
 * change helpers apply edits through workspace.edit.
 */
package com.valmevia.dir.android

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable fun PurchaseScreen(state: DirState, modifier: Modifier = Modifier, initialDocumentId: Long? = null) {
  val context = LocalContext.current
  val session = state.session
  // Returns early with a notice when the app runs standalone, has no session or lacks the
  // received.read capability, so nothing below is composed in those cases.
  if (state.mode == OperatingMode.Standalone || session == null || "received.read" !in session.capabilities) {
    Text("Nabava zahteva povezano podjetje in pravico za branje prejetih računov.", modifier = modifier.padding(18.dp)); return
  }
  val transport = LocalPortalTransport.current
  // The API is rebuilt when the context, transport, user or organisation changes, and the
  // workspace is keyed on that API. Switching organisation therefore yields a fresh workspace, and
  // LaunchedEffect(api) reloads it.
  val api = remember(context, transport, session.userId, session.org.id) { DirApi(context, session.org.id, transport) }
  val workspace = remember(api, session.userId, session.org.id) { PurchaseWorkspace(api, session) }
  val scope = rememberCoroutineScope()
  // otherSave and conflictSave survive configuration changes through rememberSaveable, while guard
  // and source are plain remember state and are lost on recreation.
  val otherSave = rememberSaveable { mutableStateOf("") }
  val conflictSave = rememberSaveable { mutableStateOf("") }
  // Holds the confirmation message together with the action to run on confirm; null means no
  // dialog is shown.
  val guard = remember { mutableStateOf<PurchaseDraft?>(null) }
  val source = remember { mutableStateOf<JSONObject?>(null) }
  fun request(block: suspend () -> Unit) = purchaseScreenRequest(workspace, state, scope, api, session, block)
  // Runs once per API instance and opens initialDocumentId when one is given.
  LaunchedEffect(api) { request { purchaseLoad(workspace, initialDocumentId) } }
  Column(modifier.fillMaxSize().imePadding().padding(horizontal = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Text("Nabava", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 12.dp))
    Text("Račun, fizični prevzem in plačilo so ločeni dogodki.", style = MaterialTheme.typography.bodySmall)
    if (workspace.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    workspace.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
    // Shown whenever an unconfirmed intent exists after the last request. Its actions go through
    // request, so they respect the same busy gate.
    workspace.pending?.let { pending ->
      ElevatedCard(Modifier.fillMaxWidth().padding(vertical = 6.dp)) { Column(Modifier.padding(10.dp)) {
        Text("Izid še ni potrjen · ${pending.body.text("action")}", style = MaterialTheme.typography.titleSmall)
        Text("Vnos je ohranjen. Preverjanje prebere zahtevek in dokument brez ponovnega knjiženja.", style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          purchaseActions(workspace, state, scope, api, session, pending)()
        }
      } }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      purchaseFooter(workspace, state, scope, api, session, guard)()
    }
    val register: @Composable (Modifier) -> Unit = { listModifier ->
      PurchaseList(listModifier, workspace, otherSave, state, scope, api, session, guard)
    }
    val editor: @Composable (Modifier) -> Unit = { editorModifier ->
      PurchaseEditorPane(workspace, conflictSave, state, scope, api, session, context, guard, source)(editorModifier)
    }
    // An expanded window with an open editor splits the space 36/64 between register and editor.
    // Otherwise the open editor replaces the register entirely.
    if (LocalAppWindowClass.current == AppWindowClass.Expanded && workspace.editor != null) {
      Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        register(Modifier.weight(0.36f))
        editor(Modifier.weight(0.64f))
      }
    } else if (workspace.editor != null) {
      editor(Modifier.weight(1f))
    } else register(Modifier.weight(1f))
  }
  // guard is cleared before the action runs, so the dialog closes even if the action sets up
  // another confirmation.
  guard.value?.let { (message, action) -> AlertDialog(onDismissRequest = { guard.value = null },
    confirmButton = { TextButton(onClick = { guard.value = null; action() }) { Text("Zavrzi") } },
    dismissButton = { TextButton(onClick = { guard.value = null }) { Text("Prekliči") } },
    title = { Text(message) }, text = { Text("Dejanja ni mogoče razveljaviti.") }) }
  source.value?.let { original -> AlertDialog(onDismissRequest = { source.value = null },
    confirmButton = { TextButton(onClick = { source.value = null }) { Text("Zapri") } },
    title = { Text("Izvorni podatki") }, text = {
      LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { purchaseSourceHeader(original) }
        // Rows come from candidate.lines, then attachments follow. A missing attachments array
        // yields no rows.
        items(original.getJSONObject("candidate").getJSONArray("lines").objects()) { purchaseSourceLine(it) }
        items(original.optJSONArray("attachments")?.objects().orEmpty()) { attachment ->
          purchaseAttachment(attachment, original, context, workspace) { request(it) }
        }
      }
    }) }
}
/** Loads the register (bootstrap) and, when the screen was opened for one document, that document. */
internal suspend fun purchaseLoad(workspace: PurchaseWorkspace, initialDocumentId: Long?) {
  workspace.reload()
  initialDocumentId?.let { workspace.open(it) }
}
// Skipped while a request or a state refresh is running; the pending intent is re-read afterwards.
internal fun purchaseScreenRequest(workspace: PurchaseWorkspace, state: DirState, scope: CoroutineScope, api: DirApi, session: Session, block: suspend () -> Unit) {
  if (workspace.busy || state.loading) return
  // The previous error is cleared before launching, so a stale message disappears as soon as a
  // new request starts.
  workspace.busy = true; workspace.error = null
  scope.launch {
    // Cancellation is rethrown so coroutine teardown is not reported as an error. ApiException
    // codes other than network, request_obsolete and invalid_response are mapped through
    // PurchaseContract.error, and every other failure shows its raw message. The finally block
    // always refreshes pending and clears busy, so a failed call never leaves busy stuck at
    // true.
    try { block() } catch (x: kotlinx.coroutines.CancellationException) { throw x } catch (x: Exception) { workspace.error = if (x is ApiException && x.code !in setOf("network", "request_obsolete", "invalid_response")) PurchaseContract.error(x.code) else x.message } finally { workspace.pending = api.pendingPurchase(session); workspace.busy = false }
  }
}
internal fun purchaseScreenDiscardThen(workspace: PurchaseWorkspace, confirm: MutableState<PurchaseDraft?>, action: () -> Unit) {
  // When the workspace is dirty, the action is parked in confirm and runs only if the user
  // confirms the dialog; otherwise it runs immediately.
  if (workspace.dirty) confirm.value = "Zavrzi neshranjeni vnos?" to action else action()
}
/** The register: a PUR number to open or add as a counterpart, the cards of the current page and the paging buttons. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PurchaseList(modifier: Modifier, workspace: PurchaseWorkspace, lookup: MutableState<String>, state: DirState, scope: CoroutineScope, api: DirApi, session: Session, confirm: MutableState<PurchaseDraft?>) {
  val request = PurchaseRequestRef(workspace, state, scope, api, session)
  LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    item {
      OutlinedTextField(lookup.value, { lookup.value = it }, Modifier.fillMaxWidth(), label = { Text("PUR številka") }, singleLine = true)
      FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({ purchaseScreenDiscardThen(workspace, confirm) { request { openPurchaseFromLookup(workspace, lookup) } } }, enabled = workspace.unlocked && lookup.value.isNotBlank()) { Text("Odpri") }
        OutlinedButton({ request { addCounterpartFromLookup(workspace, lookup) } }, enabled = workspace.unlocked && lookup.value.isNotBlank()) { Text("Dodaj protidokument") }
      }
    }
    purchaseItemCards(workspace.boot?.getJSONArray("items")?.objects().orEmpty(), workspace, state, scope, api, session, confirm)
    purchaseButtonsItem(workspace, state, scope, api, session)
  }
}
/** One line card; a bill's or credit's line is compared with the same line of the supplier original. */
@Composable
private fun purchaseEditorLine(index: Int, doc: JSONObject, workspace: PurchaseWorkspace, editable: Boolean, fromSource: Boolean, boot: JSONObject?, kind: String) {
  val original = workspace.source?.takeIf { fromSource }?.getJSONObject("candidate")?.getJSONArray("lines")?.optJSONObject(index)
  ElevatedCard(Modifier.fillMaxWidth()) {
    PurchaseLineColumnContent(index, doc.getJSONArray("lines").getJSONObject(index), editable, fromSource, workspace, original, boot, kind, doc)
  }
}
/** The server copy of the open document: its summary, the PDF and re-read actions and, once posted, its reversal. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun purchaseActiveLine(workspace: PurchaseWorkspace, active: JSONObject, boot: JSONObject?, ask: (String, () -> Unit) -> Unit, run: (suspend () -> Unit) -> Unit, pdf: (Boolean) -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    purchaseSummary(active).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      PurchaseEditorActionsRow(pdf, workspace, ask, run, active)
      if (active.text("state") == "posted" && boot?.bool("canPrepare") == true) {
        OutlinedButton({ ask("Pripravi razveljavitev dokumenta?") { run { reverseDocument(workspace, active) } } }, enabled = workspace.unlocked && !workspace.dirty) { Text("Razveljavi") }
      }
    }
  }
}
@Composable
private fun purchaseSourceHeader(invoice: JSONObject) {
  val candidate = invoice.getJSONObject("candidate")
  Text("${candidate.text("supplier_name")} · ${candidate.text("invoice_number")}", style = MaterialTheme.typography.titleSmall)
  Text("${candidate.text("issue_date")} · ${PurchaseContract.euros(candidate.long("gross_cents"))} ${candidate.text("currency")}")
}
@Composable
private fun purchaseSourceLine(line: JSONObject) {
  Text("${line.text("description")} · ${line.text("quantity")} ${line.text("unit")} · osnova ${PurchaseContract.euros(line.long("net_cents"))} · skupaj ${PurchaseContract.euros(line.long("gross_cents"))}")
}
/** An attachment of the supplier original: fetched with receivedDocument and offered to other apps. */
@Composable
private fun purchaseAttachment(attachment: JSONObject, original: JSONObject, context: Context, workspace: PurchaseWorkspace, request: (suspend () -> Unit) -> Unit) {
  TextButton({ request { receivedContentPurchase(workspace.api, workspace.session, original, attachment, context) } }) { Text(attachment.text("filename")) }
}
/**
 * Builds display lines from a purchase document: a heading, the posting plan totals and entries,
 * physical movements, unmatched and open quantities, allocations, reversal and correction links,
 * and history. Required keys that are absent raise JSONException to the caller.
 */
@Throws(JSONException::class)
internal fun purchaseSummary(doc: JSONObject): List<String> {
  val out = mutableListOf("PUR-${doc.long("id")} · ${PurchaseContract.kinds[doc.text("kind")]} · ${PurchaseContract.states[doc.text("state")]}",
    "${doc.text("supplier_name")} · ${doc.text("external_ref")} · ${doc.text("document_date")}")
  val plan = doc.getJSONObject("snapshot").getJSONObject("plan")
  out += "Breme ${PurchaseContract.euros(plan.long("debit_cents"))} EUR · Dobro ${PurchaseContract.euros(plan.long("credit_cents"))} EUR"
  plan.getJSONArray("entries").objects().forEach { out += "${it.long("line") + 1} · ${it.text("account_code")} · ${if (it.text("side") == "debit") "Breme" else "Dobro"} · ${PurchaseContract.euros(it.long("cents"))} EUR" }
  val moves = plan.getJSONArray("movements").objects()
  // Chooses the movements heading: no movements gives a no-stock-change notice, a posted document
  // gives posted movements, and any other state gives planned ones.
  out += if (moves.isEmpty()) "Dokument ne spremeni fizične zaloge." else if (doc.text("state") == "posted") "Knjižena fizična gibanja:" else "Predvidena fizična gibanja:"
  moves.forEach { out += "${if (it.text("direction") == "in") "+" else "−"}${PurchaseContract.units(it.long("quantity_units"))} × ${PurchaseContract.euros(it.long("unit_cost_cents"))} EUR · artikel ${it.long("item_id")} · skladišče ${it.long("warehouse_id")}" }
  // Applies to bills and receipts only. The unmatched amount of each non-expense snapshot line is
  // quantity minus matched; for example 10000 and 4000 pass 6000 to PurchaseContract.units.
  if (doc.text("kind") in setOf("bill", "receipt")) doc.getJSONObject("snapshot").optJSONArray("lines")?.objects().orEmpty().filter { it.text("purpose") != "expense" }.forEach {
    out += "Nepovezano ob pripravi: ${it.text("description")} · ${PurchaseContract.units(it.long("quantity_units") - it.long("matched_quantity_units"))} ${it.text("unit")}"
  }
  // Only lines that carry a non-null open_units value are listed.
  doc.getJSONArray("lines").objects().filter { it.has("open_units") && !it.isNull("open_units") }.forEach {
    out += "Odprto: ${it.getJSONObject("data").text("description")} · ${PurchaseContract.units(it.long("open_units"))} ${it.getJSONObject("data").text("unit")}"
  }
  doc.getJSONArray("allocations").objects().forEach {
    out += "Račun PUR-${it.long("bill_document_id")} / ${it.long("bill_position") + 1} ↔ prevzem PUR-${it.long("receipt_document_id")} / ${it.long("receipt_position") + 1}: ${PurchaseContract.units(it.long("quantity_units"))} · ${PurchaseContract.euros(it.long("value_cents"))} EUR"
  }
  if (!doc.isNull("reversed_by")) out += "Razveljavljeno z PUR-${doc.long("reversed_by")}"
  // original_id is labelled as the original document and corrected_from_id as the corrected one;
  // null keys are skipped.
  listOf("original_id", "corrected_from_id").forEach { key -> if (!doc.isNull(key)) out += "${if (key == "original_id") "Prvotni" else "Popravljeni"} dokument: PUR-${doc.long(key)}" }
  out += "Zgodovina:"
  doc.getJSONArray("history").objects().forEach { out += "${it.text("created_at")} · ${it.text("action")} · ${it.text("reason")}" }
  return out
}
/**
 * Lays the summary, preceded by two fixed heading lines, onto A4 pages of 595×842 points at
 * 11-point text. Rows are 18 points apart starting at y=36, with 42 rows per page, so the last row
 * sits at 36+41×18=774.
 */
internal fun purchasePdf(directory: File, doc: JSONObject, purpose: String): File {
  val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f }
  val source = listOf("dIR · $purpose", "Podknjiga nabave · ni račun za kupca") + purchaseSummary(doc)
  val lines = source.flatMap { item -> buildList {
    var row = ""
    item.split(' ').forEach { word ->
      if (paint.measureText("$row $word") > 530f && row.isNotEmpty()) { add(row); row = "" }
      // Words longer than 75 characters are cut into chunks, and each chunk after the first starts
      // a new row. A 160-character word becomes rows of 75, 75 and 10 characters.
      word.chunked(75).forEachIndexed { index, part -> if (index > 0 && row.isNotEmpty()) { add(row); row = "" }; row += (if (row.isEmpty()) "" else " ") + part }
    }; add(row)
  } }
  // The temporary file name carries the document id and is created inside the given directory.
  val pdf = PdfDocument(); val file = File.createTempFile("dir-nabava-PUR-${doc.long("id")}-", ".pdf", directory)
  try { lines.chunked(42).forEachIndexed { page, rows ->
    val sheet = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, page + 1).create())
    rows.forEachIndexed { row, text -> sheet.canvas.drawText(text, 30f, 36f + row * 18f, paint) }; pdf.finishPage(sheet)
  }; file.outputStream().use(pdf::writeTo) } catch (x: Exception) { file.delete(); throw x } finally { pdf.close() }
  return file
}
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PurchaseEditor(
  workspace: PurchaseWorkspace, modifier: Modifier, otherSave: String, onOtherSave: (String) -> Unit, onRequest: (suspend () -> Unit) -> Unit, onConfirm: (String, () -> Unit) -> Unit, onSource: () -> Unit, onPdf: (Boolean) -> Unit
) {
  // Composes nothing when no document is open in the editor.
  val doc = workspace.editor ?: return
  val kind = doc.text("kind")
  val boot = workspace.boot
  val lineField = kind in setOf("bill", "credit")
  // Reversal documents never get editable lines, even when the workspace itself is editable.
  // lineField is true only for bills and credits.
  val editableLine = workspace.editable && kind != "reversal"
  LazyColumn(modifier, contentPadding = PaddingValues(bottom = 100.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
    purchaseEditorContent(doc, kind, editableLine, boot, workspace, otherSave, onOtherSave, onConfirm, onRequest, onSource)
    items(doc.getJSONArray("lines").length()) { index ->
      purchaseEditorLine(index, doc, workspace, editableLine, lineField, boot, kind)
    }
    item { PurchaseEditorItemContent(kind, workspace, editableLine, boot, doc, onRequest, onConfirm) }
    item { FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { PurchaseActionButtons(workspace, onRequest, boot, onConfirm) } }
    // The active-line panel is appended after the footer only while workspace.active is set.
    workspace.active?.let { active -> item { purchaseActiveLine(workspace, active, boot, onConfirm, onRequest, onPdf) } }
  }
}
/**
 * Every header field change goes through workspace.edit, so the workspace observes each
 * modification.
 */
internal fun purchaseEditorChange(workspace: PurchaseWorkspace, key: String, value: Any?) { workspace.edit { it.put(key, value) } }
/**
 * index must lie within the document's lines array; getJSONObject throws otherwise.
 */
internal fun purchaseEditorLineChange(workspace: PurchaseWorkspace, index: Int, action: (JSONObject) -> Unit) {
  workspace.edit { doc -> action(doc.getJSONArray("lines").getJSONObject(index)) }
}
