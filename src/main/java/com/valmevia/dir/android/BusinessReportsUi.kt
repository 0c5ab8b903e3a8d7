/*
 * Provides the business reports screen: it loads filter options, runs a report query, shows the
 * result as a table or as cards, and lets the user drill into a row or export the result as CSV.
 * The screen composable owns all state and coordinates it through four local functions:
 * loadOptions, runReport, drillReport and download. All four share one busy flag, so only one load
 * or export runs at a time. The result is tied to the query that produced it, and rows go either
 * to BusinessReportTable on wide windows or to BusinessReportRowCard on compact ones.
 */
package com.valmevia.dir.android

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The three suspend loaders default to the view model but can be swapped, for example to feed
 * fixed data. Every call into them goes through busy, so a second request is ignored while one is
 * in flight.
 */
@Composable
fun BusinessReportsScreen(
    state: DirState,
    vm: DirViewModel,
    modifier: Modifier = Modifier,
    loadChoices: suspend () -> BusinessReportOptions = vm::businessReportOptions,
    loadReport: suspend (BusinessReportQuery) -> BusinessReportResult = vm::businessReport,
    exportReport: suspend (BusinessReportQuery, String) -> ExportDocument = vm::downloadBusinessReport
) {
    // A missing session gives an empty capability set, which falls into the notice branch below.
    val capabilities = state.session?.capabilities.orEmpty()
    // Reports need a portal connection with export.read; standalone mode or a missing capability
    // shows only an explanatory notice and returns early.
    if (state.mode == OperatingMode.Standalone || !capabilities.contains("export.read")) {
        Column(modifier.padding(20.dp)) {
            Text("Poro\u010dila", style = MaterialTheme.typography.headlineSmall)
            Text("Pove\u017eite se s portalom s pravico za poro\u010dila. Lokalnih 500 ra\u010dunov ne uporabljamo kot celotno poslovno poro\u010dilo.")
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The query survives recreation as its JSON string. If the saved text fails to parse, it
    // restores a plain BusinessReportQuery() rather than the month-period default used on first
    // composition.
    var query by rememberSaveable(stateSaver = Saver<BusinessReportQuery, String>(
        save = { it.json().toString() },
        restore = { raw -> runCatching { BusinessReportQuery.fromJson(JSONObject(raw)) }.getOrElse { BusinessReportQuery() } }
    )) { mutableStateOf(BusinessReportQuery().period("month")) }
    var filtersExpanded by rememberSaveable { mutableStateOf(false) }
    // busy, error, options, result and executed are not saveable, so after recreation they start
    // empty and LaunchedEffect reloads options, which then reruns the restored query.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var options by remember { mutableStateOf<BusinessReportOptions?>(null) }
    var result by remember { mutableStateOf<BusinessReportResult?>(null) }
    // The query that produced result; it is compared against query to decide whether the result
    // may be shown or exported.
    var executed by remember { mutableStateOf<BusinessReportQuery?>(null) }
    // Holds the exported document while the system create-document picker is open, because the
    // launcher callback receives only the chosen URI.
    var pendingSave by remember { mutableStateOf<ExportDocument?>(null) }
    var sortColumn by rememberSaveable { mutableStateOf("") }
    var sortDescending by rememberSaveable { mutableStateOf(false) }
    // The document is taken and cleared before the result check, so a cancelled picker also drops
    // it. The file is copied into the chosen URI only when the result is RESULT_OK and both URI
    // and document exist; a write failure lands in error.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { activity ->
        val document = pendingSave
        pendingSave = null
        val uri = if (activity.resultCode == android.app.Activity.RESULT_OK) activity.data?.data else null
        if (uri != null && document != null) scope.launch {
            try {
                context.contentResolver.openOutputStream(uri)?.use { output ->
                    document.file.inputStream().use { it.copyTo(output) }
                }
            } catch (e: Exception) {
                error = e.message
            }
        }
    }

    // Runs only when idle and after options have loaded. A query whose validate() throws is
    // rejected with its message and does not replace the current query.
    fun runReport(next: BusinessReportQuery) {
        if (busy || options == null) return
        val invalid = runCatching { next.validate() }.exceptionOrNull()
        if (invalid != null) {
            error = invalid.message
            return
        }
        // query is set before loading and the old result and executed are cleared, so the screen
        // never pairs the new filters with the previous result.
        query = next
        busy = true
        error = null
        result = null
        executed = null
        scope.launch {
            try {
                result = loadReport(next)
                executed = next
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Poro\u010dila ni mogo\u010de nalo\u017eiti."
            } finally {
                busy = false
            }
        }
    }

    // Clears everything that depends on the options, since a result is only meaningful against the
    // choices it was run with.
    fun loadOptions() {
        if (busy) return
        busy = true
        error = null
        options = null
        result = null
        executed = null
        scope.launch {
            try {
                options = loadChoices()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Izborov ni mogo\u010de nalo\u017eiti."
            } finally {
                // busy is released in finally before the follow-up run, which is required because
                // runReport returns immediately while busy is true.
                busy = false
            }
            // Once the choices are known, the current query is run right away.
            if (options != null) runReport(query)
        }
    }

    // query.drill may throw for an unusable row drill value; that message, or a fixed fallback,
    // goes to error. Success goes through runReport, so its busy and validation checks still
    // apply.
    fun drillReport(row: BusinessReportRow) {
        runCatching { query.drill(row.drill) }
            .onSuccess { runReport(it) }
            .onFailure { error = it.message ?: "Neveljaven izbor vrstice poro\u010dila." }
    }

    // A row of a document opens that invoice when the session may read invoices; otherwise a row
    // with drill values drills down.
    fun opensInvoice(row: BusinessReportRow) = row.documentId > 0 && "invoice.read" in capabilities

    // Exports only the result that belongs to the query currently on screen.
    fun download(format: String, share: Boolean) {
        // Equal to query only while the shown result is current. Once the filters change, export
        // is refused until the report is run again.
        val snapshot = executed
        if (snapshot == null || busy || snapshot != query) return
        busy = true
        error = null
        scope.launch {
            try {
                val document = exportReport(snapshot, format)
                if (share) {
                    shareExport(context, document)
                } else {
                    // busy is cleared in finally right after the picker is launched, not after the
                    // file is written; the write happens later in the launcher callback.
                    pendingSave = document
                    save.launch(
                        Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(document.mimeType)
                            .putExtra(Intent.EXTRA_TITLE, document.file.name)
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Prenos ni uspel."
            } finally {
                busy = false
            }
        }
    }

    // Keyed on Unit, so options load once per entry into composition.
    LaunchedEffect(Unit) {
        loadOptions()
    }
    // Running needs options; the refresh button below also accepts the no-options case so a failed
    // options load can be retried.
    val canRun = !busy && !state.loading && options != null
    // A result is shown only while it still matches the selected query.
    val visible = result?.takeIf { executed == query }
    // Sorting is recomputed only when the visible result or sort settings change. Because visible
    // becomes null while a report loads, the list empties during that time.
    val rows = remember(visible, sortColumn, sortDescending) {
        visible?.sortedRows(sortColumn, sortDescending).orEmpty()
    }
    // Any window class other than Compact counts as wide and gets the scrolling table.
    val wide = LocalAppWindowClass.current != AppWindowClass.Compact
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Poro\u010dila", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                    // Toggles a raw view of the current query rather than editable filter
                    // controls.
                    IconButton(onClick = { filtersExpanded = !filtersExpanded }) {
                        Icon(Icons.Default.ArrowDropDown, null)
                    }
                    IconButton(
                        onClick = { if (options == null) loadOptions() else runReport(query) },
                        enabled = canRun || (options == null && !busy && !state.loading)
                    ) {
                        Icon(Icons.Default.Refresh, null)
                    }
                }
                if (filtersExpanded) {
                    // Shows the query JSON indented by two spaces.
                    Text(query.json().toString(2), style = MaterialTheme.typography.bodySmall)
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

        visible?.let { report ->
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        report.warnings.forEach { Text(it) }
                        Text(report.label + " \u00b7 " + report.rows.size + " vrstic", style = MaterialTheme.typography.titleLarge)
                        // Each total becomes one line, for example "A: 1; B: 2".
                        report.totals.forEach { total -> Text(report.columns.filter { it.key in total.values }.joinToString("; ") { "${it.label}: ${total.display(it)}" }) }
                        // Sort choices are the report's own columns, keyed by column key; choosing
                        // one updates sortColumn, which reorders rows through sortedRows.
                        ReportSelect(
                            "Razvrsti",
                            sortColumn,
                            report.columns.map { ReportChoice(it.key, it.label) },
                            enabled = !busy
                        ) { sortColumn = it }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = { sortDescending = !sortDescending }) {
                                Icon(Icons.Default.ArrowDropDown, null)
                            }
                            // These buttons check only busy, but download also refuses when the
                            // shown result is stale.
                            TextButton(onClick = { download("csv", false) }, enabled = !busy) { Text("CSV") }
                            IconButton(onClick = { download("csv", true) }, enabled = !busy) {
                                Icon(Icons.Default.Share, null)
                            }
                        }
                    }
                }
            }

            if (wide) {
                item {
                    ElevatedCard {
                        // Rows are clickable only when the screen is idle and the row has a drill
                        // value or an invoice to open.
                        BusinessReportTable(
                            report.columns,
                            rows,
                            !busy && !state.loading,
                            { if (opensInvoice(it)) vm.openInvoice(it.documentId) else drillReport(it) },
                            { it.drill.isNotEmpty() || opensInvoice(it) }
                        )
                    }
                }
            } else {
                // Compact layout: one card per row. Cards stay disabled unless the row can be
                // drilled or opened and nothing is loading. A tap drills when the row can, else it
                // opens the invoice; a long press always opens the invoice.
                itemsIndexed(rows) { _, row ->
                    BusinessReportRowCard(
                        report.columns,
                        row,
                        onClick = { if (row.drill.isNotEmpty()) drillReport(row) else if (opensInvoice(row)) vm.openInvoice(row.documentId) },
                        onLongClick = if (opensInvoice(row)) InvoiceOpenAction(vm, row) else null,
                        selected = !busy && !state.loading && (row.drill.isNotEmpty() || opensInvoice(row))
                    )
                }
            }
        }
    }
}

/**
 * Card that lists each cell under its column label. The parent decides clickability through
 * selected and the two callbacks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BusinessReportRowCard(
    columns: List<BusinessReportColumn>,
    row: BusinessReportRow,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    selected: Boolean = true
) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .combinedClickable(
                    enabled = selected && (onClick != null || onLongClick != null),
                    onClick = { onClick?.invoke() },
                    onLongClick = onLongClick
                )
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // One cell per column, formatted by the column's type.
            columns.map(row::display).forEachIndexed { index, cell ->
                val column = columns[index]
                Text(column.label, style = MaterialTheme.typography.labelSmall)
                Text(cell, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Fixed-width grid: each column is 150 dp plus a 120 dp document column. Rows alternate background
 * and open a drill only when enabled and canDrill agree.
 */
@Composable
private fun BusinessReportTable(
    columns: List<BusinessReportColumn>,
    rows: List<BusinessReportRow>,
    enabled: Boolean,
    onDrill: (BusinessReportRow) -> Unit,
    canDrill: (BusinessReportRow) -> Boolean
) {
    Column(Modifier.fillMaxWidth()) {
        Text("Tabela \u00b7 podrsajte vodoravno za vse stolpce", style = MaterialTheme.typography.bodySmall)
        val scroll = rememberScrollState()
        Box(Modifier.fillMaxWidth().horizontalScroll(scroll)) {
            // Width example: 4 columns give 4*150+120 = 720 dp. The fixed 580 dp height bounds the
            // inner LazyColumn, which Compose requires for a vertically scrolling list nested
            // inside another one.
            Column(Modifier.width((columns.size * 150 + 120).dp).height(580.dp)) {
                Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                    Row(verticalAlignment = Alignment.Top) {
                        columns.forEach { column ->
                            Text(column.label, Modifier.width(150.dp).padding(10.dp), fontWeight = FontWeight.Bold)
                        }
                        Text("Dokument", Modifier.width(120.dp).padding(10.dp))
                    }
                }
                // weight(1f) gives the rows whatever height is left below the header, and the rows
                // scroll within it.
                LazyColumn(Modifier.weight(1f)) {
                    itemsIndexed(rows) { index, row ->
                        Row(
                            Modifier
                                .background(if (index % 2 == 1) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface)
                                .clickable(enabled = enabled && canDrill(row)) { onDrill(row) }
                        ) {
                            columns.forEach { column ->
                                Text(row.display(column), Modifier.width(150.dp).padding(10.dp))
                            }
                            // The document column shows the row's document key; rows without one
                            // show a fixed placeholder text.
                            Text(if (row.documentId > 0) "#${row.documentId}" else "Ni vezave", Modifier.width(120.dp).padding(10.dp))
                        }
                    }
                }
            }
        }
    }
}
