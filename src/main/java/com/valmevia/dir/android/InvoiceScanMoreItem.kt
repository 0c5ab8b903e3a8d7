/*
 * Renders one expandable list item for the active invoice scan. The toggle button flips showMore,
 * and only while it is true does the item show a supplier template picker, the shared action row,
 * the original's SHA-256 and the revision history. All state lives in MutableState holders passed
 * in by the caller, so writes made here to templateId and showMore are seen by every composable
 * sharing them.
 */
package com.valmevia.dir.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Implements the item lambda type itself, so an instance can be passed where a LazyItemScope
 * content block is expected; invoke ignores the scope it receives.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
internal class InvoiceScanMoreItem(
    private val showMore: MutableState<Boolean>,
    private val templateId: MutableState<String>,
    private val active: JSONObject,
    private val rows: MutableState<List<JSONObject>>,
    private val busy: MutableState<Boolean>,
    private val providerReady: Boolean,
    private val central: MutableState<Boolean>,
    private val store: InvoiceScanStore,
    private val mode: String,
    private val scope: CoroutineScope,
    private val dirState: DirState,
    private val api: DirApi,
    private val session: Session,
    private val selected: MutableState<String>,
    private val dataText: MutableState<String>,
    private val editable: Boolean,
    private val export: ManagedActivityResultLauncher<String, Uri?>,
    private val settings: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val relayRecovery: MutableState<String>,
    private val consentFor: MutableState<String>,
    private val remove: MutableState<Boolean>,
) {
    @Composable
operator fun invoke(itemScope: LazyItemScope) {
                        TextButton(onClick = { showMore.value = !showMore.value }, content = ShowMoreLabel(showMore))
                        if (showMore.value) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                val sortedTemplateId = templateId.value
                                // Only reviewed rows are candidates. distinctBy keeps the first
                                // row for each tax key, so with two reviewed rows from one
                                // supplier, the one earlier in rows.value becomes the choice. A
                                // row without a data object makes getJSONObject throw.
                                val templates = rows.value.filter { it.bool("reviewed") }
                                    .distinctBy { InvoiceScanContract.tax(it.getJSONObject("data").text("supplier_tax_id")) }
                                    .map {
                                    val data = it.getJSONObject("data")
                                    ReportChoice(it.text("id"), data.text("supplier_name"))
                                }
                                // The blank choice is put first so the picker can clear
                                // templateId. The select is disabled while busy is true.
                                ReportSelect("Predloga dobavitelja za ponovno branje", sortedTemplateId, listOf(ReportChoice("", "Brez predloge")) + templates, !busy.value) { templateId.value = it }
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = { InvoiceScanFlowRowActions(providerReady, central, store, mode, scope, dirState, api, session, templateId, selected, dataText, editable, active, export, settings, error, rows, relayRecovery, busy, consentFor, remove)(this) })
                                Text("Izvirnik SHA-256: ${active.text("original_sha256")}", style = MaterialTheme.typography.bodySmall)
                                Text("Zgodovina sprememb", style = MaterialTheme.typography.titleSmall)
                                // Revisions are drawn in reverse of their array order, so the last
                                // stored entry appears at the top.
                                active.getJSONArray("revisions").objects().reversed().forEach { revision ->
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // take(16) keeps the first sixteen characters of the
                                        // timestamp and turns the T separator into a space. The
                                        // label reads pregledano when the revision is flagged
                                        // reviewed and prebrano otherwise.
                                        Text(
                                            "${revision.long("revision")} · ${revision.text("at").take(16).replace('T', ' ')} · ${if (revision.bool("reviewed")) "pregledano" else "prebrano"}\n${revision.text("reason")}",
                                            modifier = Modifier.weight(1f),
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                        // Passes this revision's data, serialized to a JSON
                                        // string, to edit; the button is disabled when editable is
                                        // false.
                                        TextButton(onClick = { edit(store, selected, dataText, error, revision.getJSONObject("data").toString()) }, enabled = editable, content = Edit)
                                    }
                                }
                            }
                        }
    }
}
