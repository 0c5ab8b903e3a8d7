/*
 * The Izpiski page: bank statements imported through the portal (bank-admin.php). It restores the
 * statement draft and lists recent statements (loadStatements), picks an XML statement
 * (StatementImport), chooses the period kind and imports after a confirmation
 * (StatementsContentAction), opens a statement page by page (statementDetail with afterId) and a
 * line's bank transaction. While an import's outcome is unknown (a pending "statement" intake) the
 * import is locked and the recovery panel checks it by the content's raw hash (runRecovery).
 * Every portal step runs through statementsContentRun with the page's shared states.
 */
package com.valmevia.dir.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import org.json.JSONObject

@Composable
fun StatementsScreen(state: DirState, modifier: Modifier) {
    // Without a session the screen draws nothing, because every portal call below needs the
    // session and its organisation.
    val session = state.session ?: return
    val context = LocalContext.current
    // The client is rebuilt whenever the context or the organisation id changes, so after a
    // company switch the steps reach the new organisation.
    val api = remember(context, session.org.id) { DirApi(context, session.org.id) }
    val scope = rememberCoroutineScope()
    // Holds the picked file's text, and stays null until a file is chosen; the import, the draft
    // restore and the recovery check all share it.
    val content = remember { mutableStateOf<String?>(null) }
    val filename = remember { mutableStateOf("") }
    // The preselected period is the first key of IntakeContract.periods in that map's iteration
    // order.
    val period = remember { mutableStateOf(IntakeContract.periods.keys.first()) }
    val rows = remember { mutableStateOf(emptyList<JSONObject>()) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val transaction = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // True only after the last step failed with the code org_changed, and it makes the switch
    // button appear; any later successful step clears it.
    val contextRecovery = remember { mutableStateOf(false) }
    // Refreshed after every step; while it is non-null, the recovery panel takes the place of the
    // period and import controls.
    val pending = remember { mutableStateOf<JSONObject?>(null) }
    val recovery = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf(false) }
    // Starts from the session's capabilities and is recreated when the session changes; the
    // recovery item and the switch button receive it.
    val rights = remember(session) { mutableStateOf(session.capabilities) }
    // Runs once for each api and session pair. Because it goes through statementsContentRun, its
    // finally also reads the pending intake, so an import of unknown outcome locks the page as
    // soon as it opens.
    LaunchedEffect(api, session) {
        statementsContentRun(scope, busy, error, api, session, contextRecovery, pending) {
            loadStatements(api, session, content, filename, period, rows)
        }
    }
    // OpenDocument yields null when the user backs out of the picker, and then nothing runs.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) statementsContentRun(scope, busy, error, api, session, contextRecovery, pending) {
            try {
                // StatementImport builds its action from the picked uri, and the trailing () runs
                // it inside the runner's coroutine.
                StatementImport(api, session, context, uri, period, filename, content)()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the coroutine instead
                // of showing an error.
                throw e
            } catch (e: Exception) {
                // Any other failure is replaced by one message about UTF-8 XML of at most 8 MiB,
                // with the original kept as the cause, and the runner shows that message.
                throw IllegalArgumentException("Datoteka ni izpisek XML v UTF-8 (največ 8 MiB).", e)
            }
        }
    }
    LazyColumn(modifier, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The last step's error is listed first, above every other item.
        if (error.value != null) item { StatementsContentErrorText(error)(this) }
        // Exactly one of the two is shown: the recovery panel while an intake is pending,
        // otherwise the period and import item.
        if (pending.value != null) item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                with(StatementsRecoveryItem(scope, api, session, recovery, content, filename, rows, detail, error, busy, contextRecovery, pending, rights)) {
                    this@item.Content()
                }
                // The button is disabled while busy, and statementsContentRun would also drop a
                // second tap.
                Button(enabled = !busy.value, onClick = {
                    statementsContentRun(scope, busy, error, api, session, contextRecovery, pending) {
                        // runRecovery is handed the content, so the check can use the picked
                        // file's text.
                        runRecovery(api, session, recovery, content, filename, rows, detail, error)
                    }
                }) { Text("Preveri stanje") }
            }
        } else item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                StatementsPeriodItem(api, session, period, busy, content, filename, picker, confirm)(this@item)
            }
        }
        item { StatementsRefreshButton(scope, api, session, rows, busy, error, contextRecovery, pending)(this) }
        // After the portal reported another company, the page switches back to its own and relists.
        if (contextRecovery.value) item { SwitchOrgButton(scope, api, session, rights, rows, contextRecovery, busy, error, pending)(this) }
        // A missing totals object becomes an empty one, so the detail button always gets an
        // object.
        detail.value?.let { page ->
            val statement = page.getJSONObject("statement")
            val lines = page.getJSONArray("items").objects()
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    StatementsDetailButton(statement, page.optJSONObject("totals") ?: JSONObject(), detail, busy)(this@item)
                }
            }
            item { StatementsFlowItem(page, scope, api, session, statement, detail, busy, error, contextRecovery, pending)(this) }
            // One item for each line of the currently opened page only, not for the whole
            // statement.
            items(lines.size) {
                Column { TransactionItem(lines, scope, api, session, transaction, busy, error, contextRecovery, pending)(this@items, it) }
            }
        }
        // The opened transaction is listed after the statement page and stays until Zapri
        // transakcijo clears it.
        transaction.value?.let { opened ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val tx = opened.getJSONObject("transaction")
                    Text(
                        "Transakcija #${tx.long("id")} · ${tx.text("bookedAt")} · ${IntakeContract.directionLabel(tx.text("direction"))} · " +
                            "${IntakeContract.amount(tx, "amountCents", tx.text("currency"))} · ${tx.text("counterpartyName")}\n" +
                            "${tx.text("reference")} ${tx.text("description")} · ${bankReconciliationText(tx.toBankTransaction())}",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Every allocation is formatted in the transaction's own currency, not its
                    // own.
                    opened.getJSONArray("allocations").objects().forEach {
                        Text("${it.text("targetLabel")} · ${IntakeContract.amount(it, "amountCents", tx.text("currency"))}")
                    }
                    OutlinedButton({ transaction.value = null }) { Text("Zapri transakcijo") }
                }
            }
        }
        item { Text("Zadnji izpiski", style = MaterialTheme.typography.titleSmall) }
        // The recent statements are passed whole with an index, and each item picks its row from
        // the list.
        items(rows.value.size) {
            StatementButtonsItem(rows.value, scope, api, session, busy, detail, error, contextRecovery, pending)(this, it)
        }
    }
    // The confirm button is built by StatementsContentAction, which receives the confirm state
    // together with the file and period it imports.
    if (confirm.value) AlertDialog(
        onDismissRequest = { confirm.value = false },
        confirmButton = {
            StatementsContentAction(scope, api, session, confirm, content, filename, period, rows, detail, busy, error, contextRecovery, pending)()
        },
        dismissButton = { TextButton({ confirm.value = false }) { Text("Prekliči") } },
        text = {
            Text("Uvozim ${filename.value} kot ${IntakeContract.periodLabel(period.value).lowercase()} izpisek? Vrstice se uvozijo neagregirane; povezovanje z računi se ne zažene.")
        },
    )
}

/**
 * Runs one portal step of the page: at most one at a time (busy), the error of the last step, and
 * afterwards the pending "statement" intake, which locks the import until its outcome is checked.
 * An organisation change marks contextRecovery.
 */
internal fun statementsContentRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DirApi,
    session: Session,
    contextRecovery: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    block: suspend () -> Unit,
) {
    // A call made while a step runs is dropped, not queued, so at most one portal step is in
    // flight.
    if (busy.value) return
    busy.value = true
    // The previous error is cleared before launching, so it disappears as soon as a new step
    // starts.
    error.value = null
    scope.launch {
        try {
            block()
            // Only reached when the block completes, so a success ends the organisation-change
            // state.
            contextRecovery.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Neznana napaka."
            // Example: an ApiException with code org_changed shows its message and sets this to
            // true; any other failure shows its message and sets it to false.
            contextRecovery.value = e is ApiException && e.code == "org_changed"
        } finally {
            // Runs after success and failure alike, so the import lock matches the portal's
            // pending statement intake after every step.
            pending.value = api.pendingIntake(session, "statement")
            // Busy is released only after pending is set, so no new step can start on a stale
            // lock.
            busy.value = false
        }
    }
}

internal suspend fun statementsContentListing(api: DirApi, session: Session, rows: MutableState<List<JSONObject>>) {
    // The rows are replaced wholesale by the read's items array; on failure the old list stays.
    rows.value = api.intakeRead(session, true, "statements").getJSONArray("items").objects()
}

/** Opens one page of a statement: the lines after afterId (from the first line without it). */
internal suspend fun statementsContentOpen(api: DirApi, session: Session, detail: MutableState<JSONObject?>, id: Long, afterId: Long? = null) {
    val fields = JSONObject().put("statementId", id)
    // Without afterId the portal returns the first page. Example: id 5 and afterId 120 send
    // {"statementId":5,"afterId":120}.
    if (afterId != null) fields.put("afterId", afterId)
    detail.value = api.intakeRead(session, true, "statementDetail", fields)
}

internal suspend fun statementsRecoverDiscard(api: DirApi, session: Session) = api.discardIntakeAfterReview(session, true)

/**
 * These one-line readers and writers let the page's separate pieces use the shared states without
 * holding the MutableState logic themselves.
 */
internal fun setStatementsDetail(detail: MutableState<JSONObject?>, value: JSONObject?) { detail.value = value }
internal fun statementsBusy(busy: MutableState<Boolean>) = busy.value
internal fun statementsPeriod(period: MutableState<String>) = period.value
internal fun setStatementsPeriod(period: MutableState<String>, value: String) { period.value = value }
internal fun statementsFileContent(content: MutableState<String?>) = content.value
internal fun statementsFilename(filename: MutableState<String>) = filename.value

/**
 * The labels are RowScope content so they can be passed directly as a Button's content slot.
 */
internal val statementsCloseLabel: @Composable RowScope.() -> Unit = { Text("Zapri izpisek") }
internal val statementsRefreshLabel: @Composable RowScope.() -> Unit = { Text("Osveži izpiske") }
internal val transactionActionLabel: @Composable RowScope.() -> Unit = { Text("Bančna transakcija") }
/** The confirmation's import button. */
internal val importStatementLabel: @Composable RowScope.() -> Unit = { Text("Uvozi izpisek") }
