/*
 * Renders one business-report result as a lazy list item: a title with the row count, any
 * warnings, three export buttons, sort controls, a card per total and an empty-state note. The
 * class holds MutableState objects owned by the caller by reference. Writes made here to the sort
 * key and descending flag are therefore seen wherever else that state is read. Each export button
 * passes the shared state, a format string and a flag to businessReportsDownload, which receives
 * the coroutine scope. Every button, the sort picker and the switch are disabled while busy.value
 * is true.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable LazyItemScope extension-function type, so an instance can be passed
 * directly as the content of a lazy list item.
 */
private class BusinessReportsItemContent(
    private val result: BusinessReportResult,
    private val sortKey: MutableState<String>,
    private val query: MutableState<BusinessReportQuery>,
    private val scope: CoroutineScope,
    private val exportReport: suspend (BusinessReportQuery, String) -> ExportDocument,
    private val context: Context,
    private val save: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val executed: MutableState<BusinessReportQuery?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val pendingSave: MutableState<ExportDocument?>,
    private val descending: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title joins the result label, a middle dot and rows.size. For example, a 250-row
            // result titled "label" shows "label · 250 vrstic".
            Text(
                result.label + " · " + result.rows.size + " vrstic",
                style = MaterialTheme.typography.titleLarge,
            )
            result.warnings.forEach { Text(it, color = MaterialTheme.colorScheme.error) }
            // At 100,000 rows or more the note warns that the portal limit was reached and that
            // the period should be narrowed before relying on totals. At 99,999 rows no note is
            // shown.
            if (result.rows.size >= 100_000) {
                Text("Dosežena je omejitev portala. Zožite obdobje pred uporabo vsot.", color = MaterialTheme.colorScheme.error)
            }
            // horizontalScroll keeps all three buttons reachable on narrow screens instead of
            // squeezing them into one width.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The three buttons pass identical arguments except the last two. This one passes
                // "csv"/false, the next "xlsx"/false, and the third "xlsx"/true, labelled as the
                // descending Excel export.
                OutlinedButton(onClick = {
                    businessReportsDownload(
                        scope,
                        executed,
                        busy,
                        query,
                        error,
                        exportReport,
                        context,
                        save,
                        pendingSave,
                        "csv",
                        false,
                    )
                }, enabled = !busy.value) { Text("CSV datoteka") }
                OutlinedButton(onClick = {
                    businessReportsDownload(
                        scope,
                        executed,
                        busy,
                        query,
                        error,
                        exportReport,
                        context,
                        save,
                        pendingSave,
                        "xlsx",
                        false,
                    )
                }, enabled = !busy.value) { Text("Excel datoteka") }
                OutlinedButton(onClick = {
                    businessReportsDownload(
                        scope,
                        executed,
                        busy,
                        query,
                        error,
                        exportReport,
                        context,
                        save,
                        pendingSave,
                        "xlsx",
                        true,
                    )
                }, enabled = !busy.value) { Text("Excel padajoče") }
            }
            // The empty-key choice is placed first so the user can return to the portal's own
            // order. The remaining choices follow result.columns in order, using each column's key
            // as the value and its label as the text.
            ReportSelect(
                "Razvrsti",
                sortKey.value,
                listOf(ReportChoice("", "Vrstni red portala")) + result.columns.map { ReportChoice(it.key, it.label) },
                !busy.value,
            ) { sortKey.value = it }
            // The descending flag is kept separately from sortKey, so it is stored even when the
            // empty portal-order key is selected.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(
                    checked = descending.value,
                    onCheckedChange = { descending.value = it },
                    enabled = !busy.value,
                )
                Text("Padajoče")
            }
            // Each total gets its own full-width card. BusinessReportTotalContent receives both
            // the total and the whole result.
            result.totals.forEach { total ->
                ElevatedCard(Modifier.fillMaxWidth()) {
                    BusinessReportTotalContent(total, result)
                }
            }
            // The empty-state hint is added below the controls rather than replacing them, so
            // sorting and export buttons stay available when there are zero rows.
            if (result.rows.isEmpty()) {
                Text("Ni podatkov za izbrane filtre. Poskusite drugo obdobje ali Počisti filtre.")
            }
        }
    }
}
