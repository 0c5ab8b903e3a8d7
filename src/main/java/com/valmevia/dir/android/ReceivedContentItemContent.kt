/*
 * Builds the editable body of one received-content entry in a lazy list: an expense-group
 * selector, a notes field, and below them the action row from ReceivedContentFlowContent. Both
 * editors first write the new value into its MutableState and then call ReceivedContentPersist,
 * passing the shared doc, baseline, categories, note and expenseGroup holders rather than the
 * value itself. Persisting therefore always sees the value just entered. The class owns none of
 * these holders and keeps no state of its own; it only reads and forwards them.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ReceivedContentItemContent(
    private val writable: Boolean,
    private val api: DirApi,
    private val session: Session,
    private val expenseGroup: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val workflowLocked: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
    private val conflict: MutableState<Boolean>,
    private val categories: MutableState<List<String>>,
    private val doc: MutableState<JSONObject?>,
    private val baseline: MutableState<Long>,
    private val note: MutableState<String>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val d: JSONObject,
    private val dirty: Boolean,
    private val recovery: MutableState<String>,
    private val history: MutableState<List<JSONObject>>,
    private val contextRecovery: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val filter: MutableState<String>,
    private val dateFrom: MutableState<String>,
    private val dateTo: MutableState<String>,
    private val sort: MutableState<String>,
    private val pageSize: MutableState<String>,
    private val appliedQuery: MutableState<JSONObject>,
    private val page: MutableState<JSONObject?>,
    private val cursor: MutableState<String?>,
    private val discard: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on LazyItemScope, so it is meant to be emitted as one item of a
     * lazy list.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun LazyItemScope.Content() {
        val group = expenseGroup.value
        // Offers two choices: the empty string means no group and "operating" is the single named
        // group. On change, the state is assigned before ReceivedContentPersist runs, because that
        // call reads the holders, not the chosen value.
        ReportSelect(
            label = "Skupina stroška",
            value = group,
            choices = listOf(ReportChoice("", "Brez skupine"), ReportChoice("operating", "Obratovalni stroški")),
            // The expense group is only editable while every category is "expense".
            enabled = writable && !busy.value && !workflowLocked.value && pending.value == null && !conflict.value && categories.value.all { it == "expense" },
            select = {
                expenseGroup.value = it
                persistReceivedContent(doc, api, session, baseline, categories, note, expenseGroup, error)
            },
        )
        // The note is read from state on each recomposition, so the field always shows the latest
        // value, including one set by a task.
        val noteText = note.value
        // Every keystroke triggers a persist call. Unlike the expense group, the note stays
        // editable during a conflict and regardless of the categories, but it is still blocked
        // while busy, locked, pending or not writable.
        OutlinedTextField(
            value = noteText,
            onValueChange = {
                note.value = it
                persistReceivedContent(doc, api, session, baseline, categories, note, expenseGroup, error)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = writable && !busy.value && !workflowLocked.value && pending.value == null,
            label = { Text("Opombe") },
        )
        // Spaces the buttons 8 dp apart, and they wrap onto further lines when the width runs out.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // All holders are passed positionally in ReceivedContentFlowContent's constructor
            // order, which differs from this class's order. If that constructor's parameters were
            // reordered, arguments of matching types would be swapped without a compile error.
            ReceivedContentFlowContent(scope, api, session, d, writable, dirty, categories, note, expenseGroup, doc, baseline, recovery, conflict, history, busy, error, contextRecovery, pending, workflowLocked, search, filter, dateFrom, dateTo, sort, pageSize, appliedQuery, page, cursor, discard).run { Content() }
        }
    }

}
