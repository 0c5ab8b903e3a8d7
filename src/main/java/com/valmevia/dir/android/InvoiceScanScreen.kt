/*
 * The "Račun s fotografije" page: a supplier invoice photographed (or picked from the gallery) is
 * kept on the phone (InvoiceScanStore), read by AI — through the portal's relay (scanRelay) or
 * with a personal key directly at the extraction provider — reviewed and corrected field by field,
 * and imported into Prejeti računi (ScanImportPanel). This file holds the screen and the steps its
 * parts call: take a photo, import a picked image, read, accept a relay reply, edit and open.
 */
package com.valmevia.dir.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import java.util.Base64
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds all page state as remembered values and passes the individual holders to the step
 * functions below, so each step can change the shared selection, text, error and busy flags
 * directly.
 */
@Composable
fun InvoiceScanScreen(state: DirState, modifier: Modifier, onScanned: (String) -> Unit) {
    // Without a signed-in session nothing is drawn, since every later step needs the session's
    // company.
    val session = state.session ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The store is keyed only on the context, while the API is keyed on the company id, so
    // switching company builds a new DirApi for the same phone store.
    val store = remember(context) { InvoiceScanStore(context) }
    val api = remember(context, session.org.id) { DirApi(context, session.org.id) }
    // The journal is rebuilt whenever the session changes and takes the country code of the
    // current API's market.
    val journal = remember(context, session) { LocalOriginalJournal(context, session, api.market.countryCode) }
    // The import contract's buyer tax number and unavailability, which the import panel reads.
    val importTax = remember(session.org.id) { mutableStateOf<String?>(null) }
    // Keyed on the company id like importTax, so both reset to their empty values when the company
    // changes.
    val importUnavailable = remember(session.org.id) { mutableStateOf("") }
    // A snapshot of the store's records, newest first by created_at; steps passed through run
    // refresh it when they finish, and the import panel refreshes it through its callback.
    val rows = remember { mutableStateOf(store.records()) }
    // Id of the scan on the page; an empty string matches no row, so active is null and the review
    // sections are hidden.
    val selected = remember { mutableStateOf("") }
    // The JSON text under review, which can differ from the stored record until it is saved or
    // imported; blank or unparsable text makes data null below.
    val dataText = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val metadataBusy = remember { mutableStateOf(false) }
    val metadataLocked = remember { mutableStateOf(false) }
    val settings = remember { mutableStateOf(false) }
    // Central mode is the default only when no personal key is stored, so a phone with a saved key
    // opens in personal mode.
    val central = remember { mutableStateOf(store.key() == null) }
    val centralChecking = remember { mutableStateOf(false) }
    val centralReady = remember { mutableStateOf(false) }
    val keyPresent = remember { mutableStateOf(store.key() != null) }
    // Empty while no relay reply is outstanding; acceptRelay sets it to "absent" or to whatever
    // other state the relay reported.
    val relayRecovery = remember { mutableStateOf("") }
    // Id of the scan waiting for consent; any non-blank value opens the consent dialog at the end
    // of the page.
    val consentFor = remember { mutableStateOf("") }
    val templateId = remember { mutableStateOf("") }
    val largeImage = remember { mutableStateOf(false) }
    val showMore = remember { mutableStateOf(false) }
    val remove = remember { mutableStateOf(false) }
    val showDetails = remember { mutableStateOf(false) }
    val expandedLines = remember { mutableStateOf(false) }
    // Id of a newly stored scan that should be read without a tap; the effect below consumes it.
    val autoRead = remember { mutableStateOf("") }
    // Set by takePhoto before the camera opens, because the TakePicture result carries only a
    // Boolean and the callback must find the file again.
    val capturePath = remember { mutableStateOf("") }
    // Also serves as the key for consent in the store, so consent given for central reading does
    // not cover the personal key, and vice versa.
    val mode = if (central.value) "central" else "personal"
    // Central reading counts as ready only after the dIR check succeeds, while personal reading
    // only needs a stored key.
    val providerReady = if (central.value) centralReady.value else keyPresent.value
    // Re-runs on every switch of the mode; a switch to personal returns at once and leaves
    // centralReady as it was.
    LaunchedEffect(central.value) {
        if (!central.value) return@LaunchedEffect
        centralChecking.value = true
        try {
            // The check receives centralReady and error itself, so it can report its own outcome.
            CentralReadyCheck(api, session, centralReady, error).invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure marks dIR as not ready and shows its message, or a fixed one when
            // the exception has none.
            centralReady.value = false
            error.value = e.message ?: "Storitev dIR ni dosegljiva."
        } finally {
            // Cleared on success, failure and cancellation alike, so the checking indicator cannot
            // stay on.
            centralChecking.value = false
        }
    }
    // A new capture or pick starts its read once the provider is known to be ready.
    LaunchedEffect(autoRead.value, providerReady) {
        val id = autoRead.value
        // When the provider is not ready, the id stays in autoRead and the effect fires again once
        // readiness changes.
        if (id.isBlank() || !providerReady) return@LaunchedEffect
        // Cleared before the request, so a recomposition with the same keys cannot start a second
        // read of the same scan.
        autoRead.value = ""
        requestRead(providerReady, store, mode, settings, central, error, api, session, state, rows, templateId, relayRecovery, selected, dataText, scope, busy, consentFor, id)
    }
    // When the camera returns without a picture, the file prepared for it is deleted.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = File(capturePath.value)
        if (!taken) file.delete() else run(scope, busy, error, store, rows) {
            // Runs as one busy-guarded step; it receives the selection, text and autoRead holders,
            // just as the gallery path does.
            capturePhoto(context, file, store, state, api, session, central, selected, dataText, error, autoRead)
        }
    }
    // After a grant, takePhoto is called with a null permission launcher, so it opens the camera
    // instead of checking and asking again.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto(context, null, photo, capturePath, error)
        else error.value = "Za fotografiranje računa dovolite dostop do kamere."
    }
    // A null uri means the picker was cancelled, and then nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) run(scope, busy, error, store, rows) {
            // Checked before the image is stored, so a changed company or lost rights aborts the
            // import, and run shows the message.
            verify(state, api, session, central)
            // imported selects the new scan and queues it in autoRead for the effect above.
            imported(store, selected, dataText, error, autoRead, importScanImage(context, uri, store))
        }
    }
    // The record is read from the store when the document has been chosen, so a scan removed in
    // the meantime exports nothing.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val record = store.open(selected.value)?.let(::JSONObject)
        if (uri != null && record != null) run(scope, busy, error, store, rows) { exportInvoice(record, session, state, context, uri) }
    }
    // Looked up in the current snapshot, so a selection whose row has disappeared hides the review
    // sections.
    val active = rows.value.firstOrNull { it.text("id") == selected.value }
    // A parse failure is swallowed here and only hides the field sections; edit() is where invalid
    // text throws.
    val data = dataText.value.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
    // Editing stops while a step runs, while the import panel holds its lock, and while a relay
    // read is pending on the scan, so an edit cannot race the read's reply.
    val editable = !busy.value && !metadataLocked.value && active?.optJSONObject("pending_relay") == null
    val edit = EditFieldRef(store, selected, dataText, error)
    LazyColumn(modifier, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The section is a callable object that is invoked with this item's LazyItemScope.
        item { PhotoScanItem(providerReady, settings, central, centralChecking, centralReady, keyPresent)(this) }
        // The AI settings open as the first part of the page.
        if (settings.value) item {
            // The typed key lives only in this item's state and is written to the store only
            // through the save button.
            val key = remember { mutableStateOf("") }
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Nastavitve AI", style = MaterialTheme.typography.titleMedium)
                    // Each pair is the value of central and its label; choosing true makes the
                    // LaunchedEffect above run the dIR check.
                    listOf(true to "Storitev dIR (ključ dIR)", false to "Osebni ključ OpenAI").forEach { (value, label) ->
                        Row(Modifier.clickable { central.value = value }, verticalAlignment = Alignment.CenterVertically) {
                            // The row and the radio button set the same value, so a tap on either
                            // one selects the mode.
                            RadioButton(central.value == value, { central.value = value })
                            Text(label)
                        }
                    }
                    // The key field appears only in personal mode.
                    if (!central.value) {
                        OutlinedTextField(key.value, { key.value = it }, label = { Text("Osebni ključ") }, singleLine = true)
                        Row {
                            // The field is emptied only after the save action returns, so when the
                            // action throws, the typed key stays for correction; running through
                            // run also ignores the tap while another step is busy.
                            TextButton({ run(scope, busy, error, store, rows) { SetKeyAction(store, key.value, keyPresent).invoke(); key.value = "" } }) { Text("Shrani ključ") }
                            // Deleting is offered only while a key is present.
                            TextButton({ run(scope, busy, error, store, rows) { DeleteKeyAction(store, keyPresent).invoke() } }, enabled = keyPresent.value) { Text("Izbriši ključ") }
                        }
                    }
                    // Closing only hides the settings; the chosen mode already took effect when it
                    // was selected.
                    TextButton({ settings.value = false }) { Text("Zapri") }
                }
            }
        }
        // Gets both the camera launcher and the permission launcher, plus capturePath, which
        // takePhoto fills.
        item { with(InvoiceScanActions(context, capturePath, photo, cameraPermission, picker, busy, error)) { Content() } }
        if (active != null) {
            item {
                InvoiceScanItem(largeImage, data, active, providerReady, central, store, mode, scope, state, api, session, templateId,
                    selected, dataText, busy, metadataBusy, settings, error, relayRecovery, rows, consentFor, metadataLocked)
            }
            // The field, detail, line, draft and import sections need parsed data; a scan that has
            // not been read yet shows only its header and the more/delete item.
            if (data != null) {
                // One argument object is shared by the details and lines sections, so both see the
                // same data, editability and open/closed flags.
                val args = InvoiceScanUiArgs(data, editable, edit, dataText, showDetails, expandedLines)
                item { InvoiceScanFieldsItem(data, editable, dataText, edit) }
                item { InvoiceScanItemDetails(args)(this) }
                item { InvoiceScanItemLines(args)(this) }
                if (expandedLines.value) {
                    // A missing lines array gives an empty list, so no line cards are drawn.
                    val lines = data.optJSONArray("lines")?.objects().orEmpty()
                    // Each invoice line is its own lazy item, addressed by its index into the
                    // lines array of the current data.
                    items(lines.size) { index ->
                        ElevatedCard(Modifier.fillMaxWidth()) { InvoiceScanLineCard(lines[index], dataText, index, selected, store, editable, error) }
                    }
                }
                item { with(DraftItemContent(scope, dataText, selected, editable, error, busy, rows, store)) { Content() } }
                item {
                    // The panel receives the data of every other reviewed scan (the active one is
                    // excluded), the verify check, a callback that reloads rows and a callback
                    // that sets metadataLocked and metadataBusy.
                    ScanImportPanel(session, journal, api, store, active, dataText.value, editable,
                        rows.value.filter { it.bool("reviewed") && it.text("id") != active.text("id") }.mapNotNull { it.optJSONObject("data") },
                        { verify(state, api, session, central) }, onScanned,
                        { rows.value = store.records() },
                        { locked, running -> metadataLocked.value = locked; metadataBusy.value = running }, importTax, importUnavailable)
                }
            }
            item {
                Column {
                    // this@item passes the enclosing item's LazyItemScope, not the Column's scope.
                    InvoiceScanMoreItem(showMore, templateId, active, rows, busy, providerReady, central, store, mode, scope, state, api, session,
                        selected, dataText, editable, export, settings, error, relayRecovery, consentFor, remove)(this@item)
                    InvoiceScanDeleteItem(editable, remove)(this@item)
                }
            }
        }
        item { Text("Računi na telefonu", style = MaterialTheme.typography.titleSmall) }
        // Rows are keyed by id, so the remembered imported flag stays with its row when the
        // newest-first order shifts.
        items(rows.value, key = { it.text("id") }) { row ->
            val imported = remember(row.text("id"), rows.value) { runCatching { journal.read(row.text("id")).has("accepted") }.getOrDefault(false) }
            // The first match wins: an imported scan always shows as imported, and a read scan
            // with a pending relay shows "in progress" even when it is marked reviewed.
            val status = when {
                imported -> "Uvoženo med prejete račune"
                row.optJSONObject("pending_relay") != null -> "Branje v teku – odprite za preverjanje"
                row.optJSONObject("data") == null -> "Še ni prebrano"
                row.bool("reviewed") -> "Pregledano"
                else -> "Prebrano – čaka na pregled"
            }
            // Tapping the card runs the open action, which receives busy and error as well as the
            // selection.
            ElevatedCard(OpenInvoiceAction(row, busy, store, selected, dataText, error), Modifier.fillMaxWidth()) {
                // The imported set holds this row's id only when the journal records the scan as
                // accepted.
                with(InvoiceScanCardContent(row.optJSONObject("data"), status, if (imported) setOf(row.text("id")) else emptySet(), row)) { Content() }
            }
        }
    }
    // The dialog stays up while consentFor holds an id; dismissing or cancelling clears it, and
    // the text follows the current mode.
    if (consentFor.value.isNotBlank()) AlertDialog(
        onDismissRequest = { consentFor.value = "" },
        confirmButton = { ConsentButton(store, mode, scope, state, api, session, central, templateId, selected, dataText, consentFor, rows, relayRecovery, error, busy)() },
        dismissButton = { TextButton({ consentFor.value = "" }) { Text("Prekliči") } },
        title = { Text("Soglasje za branje z AI") },
        text = {
            Text(if (central.value) "Slika računa se pošlje storitvi dIR, ki jo prebere pri ponudniku AI. Podatke nato pregledate sami."
            else "Slika računa se z vašim osebnim ključem pošlje ponudniku AI. Podatke nato pregledate sami.")
        },
    )
    // The remove button receives metadataBusy and the journal along with the store and the active
    // row.
    if (remove.value) AlertDialog(
        onDismissRequest = { remove.value = false },
        confirmButton = { RemoveButton(scope, store, active, metadataBusy, journal, selected, dataText, remove, busy, error, rows)() },
        dismissButton = { TextButton({ remove.value = false }) { Text("Prekliči") } },
        text = { Text("Odstranim račun in njegovo sliko s telefona?") },
    )
}

/** Runs one step of the page at a time (busy), shows its failure and then re-reads the phone's scans. */
internal fun run(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, store: InvoiceScanStore, rows: MutableState<List<JSONObject>>, block: suspend () -> Unit) {
    // A second step started while one runs is ignored silently; its block never executes.
    if (busy.value) return
    // Both are set before launching, so the UI shows the busy state and clears the old error at
    // once.
    busy.value = true
    error.value = ""
    // Runs in the screen's scope, so leaving the page cancels the step.
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not shown as an error.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes the visible error, with a fixed text when it has no
            // message.
            error.value = e.message ?: "Dejanje ni uspelo."
        } finally {
            // Refreshed even after a failure, because a step may already have written to the
            // store; for example, read marks pending_relay before the relay call, so a failed call
            // still leaves the row showing an open read.
            rows.value = store.records()
            busy.value = false
        }
    }
}

/** Opens the camera on a new file in the cache; without the camera permission it asks for it first. */
internal fun takePhoto(
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>?,
    photo: ManagedActivityResultLauncher<Uri, Boolean>,
    capturePath: MutableState<String>,
    errorState: MutableState<String>,
) {
    // A null launcher skips the check; this is the path taken from the permission callback itself.
    if (cameraPermission != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        cameraPermission.launch(Manifest.permission.CAMERA)
        // Returns without a camera; once permission is granted, the permission callback calls this
        // function again.
        return
    }
    errorState.value = ""
    // Each capture gets a fresh random name under cache/captures, and mkdirs creates the folder on
    // first use.
    val file = File(File(context.cacheDir, "captures").apply { mkdirs() }, "racun-${UUID.randomUUID()}.jpg")
    // Stored before the launch, since the photo callback finds the file only through this path.
    capturePath.value = file.path
    // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
    // paths configured for that authority.
    photo.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
}

/** The page still belongs to the signed-in company, and reading through dIR needs the live session on the portal too. */
internal suspend fun verify(state: DirState, api: DirApi, s: Session, central: MutableState<Boolean>) {
    // require throws IllegalArgumentException with this message; callers inside run show it as the
    // page error.
    require(state.session?.org?.id == s.org.id && InvoiceScanContract.allowed(s)) { "Podjetje ali pravice so se spremenile." }
    // Only central reading asks the portal who is signed in; personal-key reading makes no network
    // check here.
    if (central.value) SessionContract.requireActor(s, api.whoAmI())
}

/** Selects a newly stored scan and asks for its first read. */
internal fun imported(store: InvoiceScanStore, selected: MutableState<String>, dataText: MutableState<String>, error: MutableState<String>, autoRead: MutableState<String>, scan: JSONObject) {
    // Opening first makes the new scan the selection, and the autoRead id then lets the screen's
    // effect start its read.
    open(store, selected, dataText, error, scan)
    autoRead.value = scan.getString("id")
}

/** Shows a scan: its id becomes the selection and its current data the text under review. */
internal fun open(store: InvoiceScanStore, selected: MutableState<String>, dataText: MutableState<String>, error: MutableState<String>, row: JSONObject) {
    // The stored copy is preferred over the passed row, which may be an older snapshot; the row is
    // used only when the store no longer holds the scan.
    val current = store.open(row.getString("id"))?.let(::JSONObject) ?: row
    selected.value = current.getString("id")
    // A scan that has never been read gives empty text, which the screen treats as no data.
    dataText.value = current.optJSONObject("data")?.toString().orEmpty()
    error.value = ""
}

/** Takes an edit of the scan under review; it stays on the page until saved as a correction or imported. */
internal fun edit(store: InvoiceScanStore, selected: MutableState<String>, dataText: MutableState<String>, error: MutableState<String>, text: String) {
    // The store is only consulted here; the edit itself is not written and lives in dataText
    // alone.
    if (store.open(selected.value) == null) {
        error.value = "Zapisa ni več na telefonu."
        return
    }
    // An invalid text throws JSONException to the caller; valid text is re-serialized, so dataText
    // always holds compact JSON.
    dataText.value = JSONObject(text).toString()
}

/**
 * Forwards unchanged to edit.
 */
internal fun editInvoiceScan(store: InvoiceScanStore, selected: MutableState<String>, dataText: MutableState<String>, error: MutableState<String>, text: String) =
    edit(store, selected, dataText, error, text)

/** Reads the scan once the provider is set up and its mode has consent; else opens the settings or asks for consent. */
internal fun requestRead(
    providerReady: Boolean, store: InvoiceScanStore, mode: String, settings: MutableState<Boolean>, central: MutableState<Boolean>,
    error: MutableState<String>, api: DirApi, session: Session?, state: DirState, rows: MutableState<List<JSONObject>>,
    templateId: MutableState<String>, relayRecovery: MutableState<String>, selected: MutableState<String>, dataText: MutableState<String>,
    scope: CoroutineScope, busy: MutableState<Boolean>, consentFor: MutableState<String>, id: String,
) {
    // The order is fixed: provider setup first, then consent for the current mode, then the read,
    // so a missing key opens the settings before any consent is asked.
    if (!providerReady) {
        settings.value = true
        error.value = "Branje AI še ni pripravljeno; preverite nastavitve AI."
    } else if (!store.consent(mode)) consentFor.value = id
    else read(store, api, session, state, central, rows, templateId, relayRecovery, selected, dataText, error, scope, busy, id)
}

/**
 * Forwards to requestRead; a null store fails with NullPointerException before anything changes.
 */
internal fun invoiceScanContentRequestRead(
    providerReady: Boolean, store: InvoiceScanStore?, mode: String, settings: MutableState<Boolean>, central: MutableState<Boolean>,
    error: MutableState<String>, api: DirApi, session: Session?, state: DirState, rows: MutableState<List<JSONObject>>,
    templateId: MutableState<String>, relayRecovery: MutableState<String>, selected: MutableState<String>, dataText: MutableState<String>,
    scope: CoroutineScope, busy: MutableState<Boolean>, consentFor: MutableState<String>, id: String,
) = requestRead(providerReady, store!!, mode, settings, central, error, api, session, state, rows, templateId, relayRecovery, selected, dataText, scope, busy, consentFor, id)

/**
 * Sends the scan's image to be read, with the chosen reviewed scan's data as supplier template.
 * Through dIR the request is first marked pending on the phone, so a lost reply can be recovered
 * by its requestId; with a personal key the provider is asked directly.
 */
internal fun read(
    store: InvoiceScanStore, api: DirApi, session: Session?, state: DirState, central: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>, templateId: MutableState<String>, relayRecovery: MutableState<String>,
    selected: MutableState<String>, dataText: MutableState<String>, error: MutableState<String>, scope: CoroutineScope,
    busy: MutableState<Boolean>, id: String,
) = run(scope, busy, error, store, rows) {
    // The image is read on the IO dispatcher; store.image rejects any id that is not a canonical
    // UUID.
    val image = Base64.getEncoder().encodeToString(withContext(Dispatchers.IO) { store.image(id).readBytes() })
    // A blank template id becomes null and matches no row, and an id whose row is gone from the
    // snapshot also gives no template.
    val template = rows.value.firstOrNull { it.text("id") == templateId.value.ifBlank { null } }?.optJSONObject("data")
    if (central.value) {
        val s = requireNotNull(session) { "Za branje s storitvijo dIR se prijavite." }
        // Each read gets a new requestId, so a reply can be matched to exactly this request.
        val intent = JSONObject().put("requestId", UUID.randomUUID().toString()).put("at", java.time.OffsetDateTime.now().toString())
        // The pending mark is written before the request, so a crash or failed call leaves the
        // record in the state that relay recovery looks for.
        store.relay(id, intent)
        // Refreshing now makes the scan non-editable while the reply is awaited.
        rows.value = store.records()
        relayRecovery.value = ""
        // The intent is copied before the image and template are added, so the intent object
        // handed to acceptRelay carries only requestId and at.
        val fields = JSONObject(intent.toString()).put("image_base64", image).put("template", template ?: JSONObject.NULL)
        acceptRelay(store, selected, dataText, error, relayRecovery, id, intent, api.scanRelay(s, "extract", fields))
    } else {
        val key = requireNotNull(store.key()) { "Najprej shranite osebni ključ." }
        // The network call runs on the IO dispatcher.
        val reply = withContext(Dispatchers.IO) { extractWithKey(key, InvoiceScanContract.request(image, template)) }
        val data = InvoiceScanContract.response(reply)
        // Stored as not reviewed with origin "ai"; store.revise numbers it as the length of the
        // history plus one, so a scan's first read becomes revision 1.
        val record = store.revise(id, data, false, "Prebrano z AI (osebni ključ)", "ai")
        // The page is refreshed only if the user still has this scan open; otherwise the data
        // waits in the store.
        if (selected.value == id) open(store, selected, dataText, error, record)
    }
}

/**
 * Takes the relay's answer for a pending read: a completed reply is checked as the provider's own
 * and stored as the next revision; "absent" means dIR never received it (it may be sent again).
 */
internal fun acceptRelay(
    store: InvoiceScanStore, selected: MutableState<String>, dataText: MutableState<String>, error: MutableState<String>,
    relayRecovery: MutableState<String>, relayId: String, intent: JSONObject, response: JSONObject,
) {
    // A reply carrying another requestId throws before anything is stored, and the pending mark
    // stays in place.
    require(response.text("requestId") == intent.getString("requestId"))
    when (response.text("state")) {
        "completed" -> {
            val data = InvoiceScanContract.response(response.getJSONObject("response"))
            // The revision is stored first and the pending mark cleared afterwards, so when revise
            // throws, the mark remains for recovery.
            val record = store.revise(relayId, data, false, "Prebrano s storitvijo dIR", "relay")
            store.relay(relayId, null)
            relayRecovery.value = ""
            if (selected.value == relayId) open(store, selected, dataText, error, record)
        }
        "absent" -> {
            // "absent" is kept apart from other states, because only then may the same read be
            // sent again.
            relayRecovery.value = "absent"
            error.value = "dIR tega branja ni prejel. Potrdite, da ga pošljem znova."
        }
        else -> {
            // Any other state is kept as the recovery value, and the pending mark stays on the
            // record.
            relayRecovery.value = response.text("state")
            error.value = "Branje še poteka. Preverite izid pozneje."
        }
    }
}

/** The extraction provider's host for personal keys; the JVM property dir.extraction.host points it elsewhere (as tests do). */
private val extractionHost: String
    get() = System.getProperty("dir.extraction.host")?.trim()?.takeIf { it.isNotEmpty() } ?: "api.openai.com"

/** One request to the extraction provider with the user's own key; the reply is the provider's JSON. */
internal fun extractWithKey(key: String, request: JSONObject): JSONObject {
    // The host can be redirected by the JVM property; the path is always /v1/responses over HTTPS.
    val connection = URL("https://$extractionHost/v1/responses").openConnection() as HttpsURLConnection
    try {
        connection.requestMethod = "POST"
        // A 3xx reply is not followed; it fails the status check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        // Connect times out after 10 s and read after 120 s.
        connection.readTimeout = 120_000
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $key")
        connection.setRequestProperty("Content-Type", "application/json")
        // Kotlin's toByteArray encodes as UTF-8; use closes the stream after writing.
        connection.outputStream.use { it.write(request.toString().toByteArray()) }
        val status = connection.responseCode
        // The error stream can be null, which gives an empty text; either body is read with a
        // bound of 4 MiB (4,194,304 bytes).
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytesBounded(4 * 1024 * 1024) }?.decodeToString().orEmpty()
        // Throws IllegalStateException: a 401 gets the rejected-key message, and any other non-2xx
        // status is named, for example "HTTP 500".
        check(status in 200..299) { if (status == 401) "Ponudnik AI ni sprejel osebnega ključa." else "Ponudnik AI ni odgovoril (HTTP $status)." }
        // A body that is not a JSON object throws JSONException.
        return JSONObject(text)
    } finally {
        // Disconnects on success and on every failure.
        connection.disconnect()
    }
}

/** Writes an exported scan record to the chosen document. */
internal suspend fun exportInvoiceImage(context: Context, uri: Uri, json: JSONObject) = ExportRecordAction(context, uri, json).invoke()

/** What the scan's review sections share: the data, whether it may change, the edit and the open/closed sections. */
class InvoiceScanUiArgs(
    val data: JSONObject,
    val editable: Boolean,
    val edit: (String) -> Unit,
    val dataText: MutableState<String>,
    val showDetails: MutableState<Boolean>,
    val expandedLines: MutableState<Boolean>,
)

/** A section of the scan review drawn as one lazy-list item. */
interface InvoiceScanSectionItems {
    // Each section is drawn with the LazyItemScope of the item that holds it, which the screen
    // passes as this.
    @Composable
    operator fun invoke(scope: LazyItemScope)
}

/** A text field of the scan's data under [key]; each change hands the whole data to [edit]. */
@Composable
internal fun ScanTextField(data: JSONObject, key: String, label: String, editable: Boolean, edit: (String) -> Unit, dataText: String, modifier: Modifier = Modifier.fillMaxWidth()) {
    // Every keystroke parses the current dataText, replaces one key and hands the whole serialized
    // object to edit; the shown value then follows dataText after recomposition.
    OutlinedTextField(data.text(key), { edit(JSONObject(dataText).put(key, it).toString()) }, modifier, enabled = editable, label = { Text(label) }, singleLine = true)
}

/** An amount in hundredths (cents, or VAT basis points) shown as a decimal; blank is unknown (null). */
@Composable
internal fun ScanDecimalField(value: Any?, label: String, editable: Boolean, modifier: Modifier, onChange: (Any?) -> Unit) {
    // Integer hundredths are shown with a comma, for example 12345 as "123,45"; JSON null and
    // non-integer values show as empty.
    val shown = value?.takeUnless { it == JSONObject.NULL }?.toString()?.toLongOrNull()?.let {
        java.math.BigDecimal(it).movePointLeft(2).toPlainString().replace('.', ',')
    }.orEmpty()
    // Keeps exactly what was typed, including input such as "12," that does not parse yet.
    val text = remember { mutableStateOf(shown) }
    val lastShown = remember { mutableStateOf(shown) }
    // When the value changes from outside, the typed text is replaced only if it does not already
    // parse to the new value, so the user's own spelling of the same amount stays in the field.
    if (lastShown.value != shown) {
        lastShown.value = shown
        val typed = text.value.takeIf { it.isNotBlank() }?.let { InvoiceScanContract.parseHundredths(it) }?.toString()?.toLongOrNull()
        if (typed != value?.takeUnless { it == JSONObject.NULL }?.toString()?.toLongOrNull()) text.value = shown
    }
    OutlinedTextField(text.value, {
        text.value = it
        // Blank input stores JSON null; unparsable input changes nothing and only marks the field
        // as an error.
        if (it.isBlank()) onChange(JSONObject.NULL) else InvoiceScanContract.parseHundredths(it)?.let(onChange)
    }, modifier, enabled = editable, label = { Text(label) }, singleLine = true, isError = text.value.isNotBlank() && InvoiceScanContract.parseHundredths(text.value) == null)
}

/**
 * Draws the show-more label for the current showMore state inside the button's row scope.
 */
internal fun ShowMoreLabel(showMore: MutableState<Boolean>): @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { InvoiceScanTextButtonLabel(showMore)(this) }
internal val Edit: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Uredi") }
internal val Delete: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Odstrani račun") }
/**
 * The read button reuses the repeat-read label.
 */
internal fun readButtonContent(): @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = RepeatReadLabel
internal fun exportButtonContent(): @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Izvozi JSON") }
internal fun removeButtonContent(): @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { Text("Odstrani") }
