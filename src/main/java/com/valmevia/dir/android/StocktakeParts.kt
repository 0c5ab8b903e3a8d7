/*
 * The small parts that the stocktake screen's pieces (StocktakeItemActions, StocktakeItemButtons,
 * StocktakeLineContent, StocktakeFooterButtons, LoadStocktake, PostStocktake, RequestReload,
 * LoadingAndErrorItem) share: one request runner over the busy, error and must-resave states, the
 * reload of the three lists, the reads and writes of the shared states, the footer's actions, the
 * line edits and the dialog labels.
 */
package com.valmevia.dir.android

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs [block] unless one is running: the error is cleared first and holds the failure's message
 * after; a 409 conflict sets [mustResave].
 */
internal fun request(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    mustResave: MutableState<Boolean>,
    block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Neznana napaka."
            if (e is ApiException && e.status == 409) mustResave.value = true
        } finally {
            busy.value = false
        }
    }
}

internal fun requestStocktake(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    mustResave: MutableState<Boolean>,
    block: suspend () -> Unit,
) = request(scope, busy, error, mustResave, block)

/** The lists are replaced only once all three requests have succeeded. */
internal suspend fun reload(
    api: DirApi,
    warehouses: MutableState<List<JSONObject>>,
    documents: MutableState<List<JSONObject>>,
    tracked: MutableState<List<JSONObject>>,
) {
    val warehouseItems = api.stockRequest("warehouses").getJSONArray("items").objects()
    val documentItems = api.stockRequest("stocktakes").getJSONArray("items").objects()
    val trackedItems = api.stockRequest("onHand").getJSONArray("items").objects()
    warehouses.value = warehouseItems
    documents.value = documentItems
    tracked.value = trackedItems
}

internal fun readBusy(busy: MutableState<Boolean>) = busy.value
internal fun readError(error: MutableState<String?>) = error.value
internal fun readSelectedWarehouse(warehouse: MutableState<String>) = warehouse.value
internal fun readWarehouses(warehouses: MutableState<List<JSONObject>>) = warehouses.value
internal fun writeSelectedWarehouse(warehouse: MutableState<String>, value: String) { warehouse.value = value }
internal fun writeDraft(draft: MutableState<Stocktake?>, value: Stocktake?) { draft.value = value }
internal fun writeSaved(saved: MutableState<Stocktake?>, value: Stocktake?) { saved.value = value }
internal fun writeMustResave(mustResave: MutableState<Boolean>, value: Boolean) { mustResave.value = value }
internal fun stocktakeBusy(busy: MutableState<Boolean>) = busy.value
internal fun stocktakeMustResave(mustResave: MutableState<Boolean>) = mustResave.value
internal fun stocktakeSaved(saved: MutableState<Stocktake?>) = saved.value
internal fun setConfirmPost(confirmPost: MutableState<Boolean>, value: Boolean) { confirmPost.value = value }

/** After a conflict: re-reads the stored stocktake (keeping the edits) and saves again on its revision. */
internal class SaveAndPostAction(
    private val api: DirApi,
    private val current: Stocktake,
    private val draft: MutableState<Stocktake?>,
    private val saved: MutableState<Stocktake?>,
    private val mustResave: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        refreshStocktake(api, current, draft, saved, mustResave)
        draft.value?.takeIf { !it.posted }?.let { saveStocktake(it, api, draft, saved, mustResave) }
    }
}

/** Sends the stocktake to be saved as a draft. */
internal class PostAction(
    private val current: Stocktake,
    private val api: DirApi,
    private val draft: MutableState<Stocktake?>,
    private val saved: MutableState<Stocktake?>,
    private val mustResave: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() = saveStocktake(current, api, draft, saved, mustResave)
}

/** Writes the stocktake's PDF and offers it to other apps. */
internal class ShareAction(
    private val context: Context,
    private val current: Stocktake,
    private val state: DirState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val file = withContext(Dispatchers.IO) { stocktakeFile(context, current, state) }
        shareExport(context, ExportDocument(file, "application/pdf", "INV-${current.id}"))
    }
}

/** Back to the list: at once when nothing is unsaved, else through the confirmation. */
internal class LeaveAction(
    private val busy: MutableState<Boolean>,
    private val draft: MutableState<Stocktake?>,
    private val saved: MutableState<Stocktake?>,
    private val confirmLeave: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (busy.value) return
        if (draft.value == saved.value) {
            draft.value = null
            saved.value = null
        } else {
            confirmLeave.value = true
        }
    }
}

private fun Stocktake.withLine(index: Int, change: (StocktakeLine) -> StocktakeLine) =
    copy(lines = lines.mapIndexed { i, line -> if (i == index) change(line) else line })

internal fun countedQtyChange(current: Stocktake, index: Int, line: StocktakeLine, draft: MutableState<Stocktake?>): (String) -> Unit =
    { value -> draft.value = current.withLine(index) { line.copy(countedQty = value) } }

/** Only digits count; an empty field is 0 cents. */
internal fun unitCentsChange(current: Stocktake, index: Int, line: StocktakeLine, draft: MutableState<Stocktake?>): (String) -> Unit =
    { value -> draft.value = current.withLine(index) { line.copy(unitCents = value.filter(Char::isDigit).take(10).toLongOrNull() ?: 0L) } }

/** Removes the line at [index]. */
internal fun lineClick(current: Stocktake, view: View, index: Int, line: StocktakeLine, draft: MutableState<Stocktake?>): () -> Unit = {
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    draft.value = current.copy(lines = current.lines.filterIndexed { i, it -> i != index || it.itemId != line.itemId })
}

@Composable internal fun countedLabel(index: Int, line: StocktakeLine) = Text("Prešteto (${line.unit})")
@Composable internal fun unitCentsLabel(index: Int) = Text("Cena na enoto (centi)")
@Composable internal fun actionLabel(index: Int) = Text("Odstrani")
@Composable internal fun postLabel() = Text("Knjiži")
@Composable internal fun cancelLabel() = Text("Prekliči")
@Composable internal fun confirmPostText() = Text("Zaloga v skladišču se nastavi na preštete količine. Knjižene inventure ni mogoče spreminjati.")
@Composable internal fun leaveConfirmLabel() = Text("Ostani")
@Composable internal fun leaveCancelLabel() = Text("Zavrzi spremembe")
@Composable internal fun leaveTitle() = Text("Neshranjene spremembe")
@Composable internal fun leaveText() = Text("Inventura ima spremembe, ki niso shranjene.")
