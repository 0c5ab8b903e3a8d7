/*
 * Loads warehouses, stocktake documents and on-hand items for the session's organization, then
 * shows either the document list or the open stocktake's lines with its footer. The open stocktake
 * is kept twice: draft is the edited copy and saved is the last persisted one, and comparing them
 * decides whether leaving needs a confirmation. Every network action goes through request, which
 * lets only one run at a time through the busy flag, stores the error message and flags 409
 * conflicts. stocktakePdf turns a stocktake into a paginated text-only PDF in a temporary file.
 */
package com.valmevia.dir.android

import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException

@Composable
fun StocktakeScreen(state: DirState, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val view = LocalView.current
    val transport = LocalPortalTransport.current
    // The API object is rebuilt whenever the context, the organization id or the transport
    // changes, so requests follow the current session.
    val api = remember(context, state.session?.org?.id, transport) {
        DirApi(context, state.session?.org?.id, transport)
    }
    val scope = rememberCoroutineScope()
    // A missing session or capability set yields false, which hides write actions.
    val canWrite = state.session?.capabilities?.contains("stock.write") == true
    val documentsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val warehousesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val trackedState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var documents by documentsState
    var warehouses by warehousesState
    var tracked by trackedState
    // A null stocktake is saved as empty text and restored back to null, while any other value
    // round-trips through its snapshot JSON.
    val stocktakeSaver = Saver<Stocktake?, String>(
        save = { it?.snapshot()?.toString().orEmpty() },
        restore = { text -> text.ifEmpty { null }?.let { Stocktake.parse(JSONObject(it)) } }
    )
    val draftState = rememberSaveable(stateSaver = stocktakeSaver) { mutableStateOf<Stocktake?>(null) }
    val savedState = rememberSaveable(stateSaver = stocktakeSaver) { mutableStateOf<Stocktake?>(null) }
    var draft by draftState
    var saved by savedState
    // The picked warehouse id as text, "0" while none is picked.
    val runId = rememberSaveable { mutableStateOf("0") }
    // These flags use plain remember, so unlike draft and saved they reset when the screen is
    // recreated.
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val confirmPostState = remember { mutableStateOf(false) }
    val confirmLeaveState = remember { mutableStateOf(false) }
    val mustResaveState = remember { mutableStateOf(false) }
    var busy by busyState
    var error by errorState
    var confirmPost by confirmPostState
    var confirmLeave by confirmLeaveState
    var mustResave by mustResaveState

    suspend fun reload() {
        // The lists are only replaced once all three requests have succeeded.
        val warehouseItems = api.stockRequest("warehouses").getJSONArray("items").objects()
        // The requests run one after another, so a failed warehouses request skips the other two.
        val documentItems = api.stockRequest("stocktakes").getJSONArray("items").objects()
        val trackedItems = api.stockRequest("onHand").getJSONArray("items").objects()
        warehouses = warehouseItems
        documents = documentItems
        tracked = trackedItems
    }

    fun request(block: suspend () -> Unit) {
        // A second call while one is running is dropped, not queued, so a double tap on an action
        // sends only one request.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Neznana napaka."
                // A conflict means the draft has to be saved again.
                if (e is ApiException && e.status == 409) mustResave = true
            } finally {
                // Runs on success, failure and cancellation alike, so the screen never stays
                // locked.
                busy = false
            }
        }
    }

    fun leave() {
        if (busy) return
        // Equal copies mean nothing is unsaved, so clearing both returns straight to the document
        // list.
        if (draft == saved) {
            draft = null
            saved = null
        } else {
            confirmLeave = true
        }
    }

    // Keyed on the organization id, so switching organizations fetches all three lists again.
    LaunchedEffect(state.session?.org?.id) {
        request { reload() }
    }
    // Enabled only while a stocktake is open, so back from the list goes to the system.
    BackHandler(enabled = draft != null) {
        leave()
    }

    // A local copy lets the null check smart-cast and gives the list and the post dialog the same
    // value.
    val current = draft
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 14.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { StocktakeHeaderItem(busyState, errorState) }
        if (current == null) {
            item {
                StocktakeItemActions(
                    warehouse = runId,
                    writable = canWrite,
                    draft = draftState,
                    saved = savedState,
                    scope = scope,
                    api = api,
                    warehouses = warehousesState,
                    busy = busyState,
                    mustResave = mustResaveState,
                    documents = documentsState,
                    tracked = trackedState,
                    error = errorState,
                )
            }
            items(documents.size) { index ->
                with(StocktakeItemButtons(documents, scope, api, draftState, savedState, busyState, mustResaveState, errorState)) { Content(index) }
            }
        } else {
            item { StocktakeDraftItem(current, canWrite, draftState, state, busyState) }
            val lines = current.lines
            // Rows are keyed by itemId, so item ids must be unique within one stocktake, because
            // LazyColumn rejects duplicate keys.
            items(lines.size, key = { lines[it].itemId }) { index ->
                with(StocktakeLineCards(lines, canWrite, current, draftState, view, busyState, savedState)) { Content(index) }
            }
            item {
                with(StocktakeFooterButtons(
                    current, canWrite, scope, api, draftState, savedState, context, state, mustResaveState, busyState, errorState,
                    confirmPostState, confirmLeaveState,
                )) { Content() }
            }
        }
    }

    if (confirmPost && current != null) {
        AlertDialog(
            onDismissRequest = { if (!busy) confirmPost = false },
            confirmButton = {
                Button(onClick = {
                    confirmPost = false
                    request { postStocktake(api, current, draftState, savedState, warehousesState, documentsState, trackedState) }
                }, enabled = !busy) {
                    postLabel()
                }
            },
            dismissButton = { TextButton(onClick = { confirmPost = false }) { cancelLabel() } },
            title = { Text("Dokončno knjiži INV-${current.id}?") },
            text = { confirmPostText() }
        )
    }
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = { Button(onClick = { confirmLeave = false }) { leaveConfirmLabel() } },
            dismissButton = { TextButton(onClick = { confirmLeave = false; draft = null; saved = null }) { leaveCancelLabel() } },
            title = { leaveTitle() },
            text = { leaveText() }
        )
    }
}


/**
 * Writes the header, note and three rows per line into a new temporary PDF in directory and
 * returns it, leaving the file to the caller.
 */
internal fun stocktakePdf(
    directory: File,
    stocktake: Stocktake,
    fallbackOrganization: String,
): File {
    val orgName = stocktake.orgName
    val warehouse = stocktake.warehouseLabel
    val lines = buildList {
        add("dIR · INV-${stocktake.id} · ${stocktake.status}")
        add(orgName.ifBlank { fallbackOrganization })
        add("${stocktake.countedOn} · ${warehouse.ifBlank { "Skladišče #${stocktake.warehouseId}" }}")
        add(stocktake.note)
        stocktake.lines.forEach { line ->
            add(line.itemLabel)
            add("${line.beforeQty} → ${line.countedQty} ${line.unit} · cena ${eur(line.unitCents)}")
            add("Vrednost ${eur(line.beforeValueCents)} → ${eur(line.afterValueCents)} · Δ ${eur(line.afterValueCents - line.beforeValueCents)}")
        }
    }.flatMap { it.chunked(85).ifEmpty { listOf("") } }

    val file = File.createTempFile("dir-inventura-", ".pdf", directory)
    val document = PdfDocument()
    try {
        // Pages hold 38 rows at 595×842 points, A4 at 72 points per inch, numbered from 1. For
        // example, 80 rows give pages of 38, 38 and 4.
        lines.chunked(38).forEachIndexed { index, page ->
            val info = PdfDocument.PageInfo.Builder(595, 842, index + 1).create()
            val pdfPage = document.startPage(info)
            // Baselines start at 36 and step 20, so row 37 sits at 776 within the 842-point page
            // height.
            page.forEachIndexed { row, text ->
                pdfPage.canvas.drawText(
                    text,
                    28f,
                    36f + row * 20f,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f },
                )
            }
            document.finishPage(pdfPage)
        }
        // The document is written before the finally block closes it. If writing fails, it is
        // still closed, but the temporary file is not deleted.
        file.outputStream().use(document::writeTo)
    } finally {
        document.close()
    }
    return file
}
