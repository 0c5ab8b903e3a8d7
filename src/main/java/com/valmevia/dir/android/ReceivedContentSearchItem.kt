/*
 * Renders the controls at the top of the received-documents list: a search field, a toggle that
 * shows or hides the date, sort, page-size and purpose filters, a one-line summary of those
 * settings, and a refresh button. Every value lives in a MutableState handed in by the caller, so
 * this class only reads and writes those holders and Compose recomposes when they change. While
 * busy is true, every control is disabled. Only the refresh button starts any work, by passing the
 * same holders to receivedContentRun, which reloads the listing with them.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Search field, collapsible filters, summary line and refresh button above the received list. */
internal class ReceivedContentSearchItem(
    private val scope: CoroutineScope,
    private val api: DirApi,
    private val session: Session,
    private val search: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val filtersExpanded: MutableState<Boolean>,
    private val dateFrom: MutableState<String>,
    private val dateTo: MutableState<String>,
    private val sort: MutableState<String>,
    private val pageSize: MutableState<String>,
    private val filter: MutableState<String>,
    private val appliedQuery: MutableState<JSONObject>,
    private val page: MutableState<JSONObject?>,
    private val cursor: MutableState<String?>,
    private val error: MutableState<String>,
    private val conflict: MutableState<Boolean>,
    private val contextRecovery: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
) {
    /**
     * Declared as an extension on LazyItemScope so it can be called from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Typing only updates the search state and makes no request. The text is used only when
        // the refresh button is pressed.
        OutlinedTextField(
            value = search.value,
            onValueChange = { search.value = it },
            label = { Text("Dobavitelj, naslov, IBAN, VAT ali XML") },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(
            onClick = { filtersExpanded.value = !filtersExpanded.value },
            enabled = !busy.value,
        ) {
            Text(if (filtersExpanded.value) "Skrij filtre" else "Filtri in razvrščanje")
        }
        // The filter fields are composed only while expanded. Their states keep their values when
        // collapsed, so hidden filters still feed the summary line and the refresh run.
        if (filtersExpanded.value) {
            OutlinedTextField(
                value = dateFrom.value,
                onValueChange = { dateFrom.value = it },
                label = { Text("Datum od (prazno je na začetku)") },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = dateTo.value,
                onValueChange = { dateTo.value = it },
                label = { Text("Datum do (prazno je današnji dan)") },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            )
            ReportSelect(
                label = "Vrstni red",
                value = sort.value,
                choices = listOf(
                    ReportChoice("date_desc", "Najnovejši datum računa"),
                    ReportChoice("date_asc", "Najstarejši datum računa"),
                ),
                enabled = !busy.value,
                select = { sort.value = it },
            )
            // Choice ids are stored as strings. "all" gets its own label, and every other id is
            // shown as itself, so "50" displays as "50".
            ReportSelect(
                label = "Število na strani",
                value = pageSize.value,
                choices = listOf("25", "50", "100", "all").map { id ->
                    ReportChoice(id, if (id == "all") "Vsi (do 2000 na prikaz)" else id)
                },
                enabled = !busy.value,
                select = { pageSize.value = it },
            )
            // The leading "" choice labelled Vsi means no purpose is picked. "mixed" is added
            // after the IntakeContract.purposes entries, and if that map already has a "mixed"
            // key, its label is replaced in place.
            ReportSelect(
                label = "Namen",
                value = filter.value,
                choices = listOf(ReportChoice("", "Vsi")) + (IntakeContract.purposes + ("mixed" to "Mešano")).map {
                    ReportChoice(it.key, it.value)
                },
                enabled = !busy.value,
                select = { filter.value = it },
            )
        }
        // Any sort value other than "date_desc" is labelled as oldest first.
        val sortLabel = if (sort.value == "date_desc") "Najnovejši računi" else "Najstarejši računi"
        val pageSizeLabel = if (pageSize.value == "all") "vsi do 2000" else pageSize.value
        // Blank dates show as open ends, so two blank fields read "začetek → danes in pozneje".
        val fromLabel = dateFrom.value.ifBlank { "začetek" }
        val toLabel = dateTo.value.ifBlank { "danes in pozneje" }
        // For example, with sort "date_asc", page size "all" and both dates blank, this shows
        // "Najstarejši računi · vsi do 2000 na prikaz · začetek → danes in pozneje".
        Text("$sortLabel · $pageSizeLabel na prikaz · $fromLabel → $toLabel")
        // The state holders themselves are passed, not copies of their current values.
        Button(
            onClick = {
                receivedContentRun(
                    scope = scope,
                    busy = busy,
                    error = error,
                    api = api,
                    session = session,
                    conflict = conflict,
                    contextRecovery = contextRecovery,
                    pending = pending,
                    block = ListingReloadAction(
                        api = api,
                        session = session,
                        search = search,
                        filter = filter,
                        dateFrom = dateFrom,
                        dateTo = dateTo,
                        sort = sort,
                        pageSize = pageSize,
                        appliedQuery = appliedQuery,
                        page = page,
                        cursor = cursor,
                    ),
                )
            },
            enabled = !busy.value,
        ) { Text("Osveži") }
    }
}
