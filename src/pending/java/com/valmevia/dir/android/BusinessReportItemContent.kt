/*
 * Renders a report filter form inside a lazy list item: a heading with the organisation name, a
 * report picker, period chips and date fields, premise and device selects, a collapsible block of
 * further filters, and Show and Reset buttons. Every control changes the shared query by passing a
 * modified copy to writeQuery, and each callback reads the query again through readQuery when it
 * fires, so a change builds on the latest value rather than the one read during composition. The
 * form appears only once report choices are present; otherwise a retry button calls loadOptions,
 * unless something is already loading. Show passes the current query to runReport together with
 * the busy, error, result and executed states. The footer shows progress, any error message, and a
 * notice when the displayed results were produced by a query that differs from the current one.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the form reads and writes. The MutableState fields are shared with runReport
 * and loadOptions, which receive them together with the two loaders, and ready sets the enabled
 * flag of every input and button.
 */
private class BusinessReportItemContent(
    private val state: DirState,
    private val options: BusinessReportOptions?,
    private val ready: Boolean,
    private val query: MutableState<BusinessReportQuery>,
    private val advanced: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loadChoices: suspend () -> BusinessReportOptions,
    private val loadReport: suspend (BusinessReportQuery) -> BusinessReportResult,
    private val busy: MutableState<Boolean>,
    private val optionsState: MutableState<BusinessReportOptions?>,
    private val error: MutableState<String?>,
    private val result: MutableState<BusinessReportResult?>,
    private val executed: MutableState<BusinessReportQuery?>,
) {
    /**
     * Declared as an operator so an instance can be called like a composable function. The whole
     * form is rebuilt from the current state on each recomposition.
     */
    @Composable
    operator fun invoke(BusinessReportItemTextButton: LazyItemScope) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        "Poročila",
                        style = MaterialTheme.typography.headlineSmall
                    )
                    // Falls back to an empty line when there is no session or no organisation.
                    Text(
                        state.session?.org?.name.orEmpty(),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        "Celotno izbrano obdobje iz portala; zneski so ločeni po valutah.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A local copy gives a value that is known to be non-null inside the branch
                    // below. While it is null, the form is replaced by the retry button further
                    // down.
                    val choices = options
                    if (choices != null) {
                        // This snapshot only supplies the selected value. The change callback
                        // reads the query again when it fires.
                        val reportSelect = readQuery(query)
                        ReportSelect(
                            label = "Poročilo",
                            selected = reportSelect.report,
                            choices = choices.reports,
                            enabled = ready
                        ) { writeQuery(query, readQuery(query).selectReport(it)) }
                        // Horizontal scrolling keeps all five chips on one line on narrow screens
                        // instead of clipping them.
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each pair is a period key and its label. A click passes the key to
                            // the query's period method and leaves the computation of the dates to
                            // that method.
                            listOf(
                                "today" to "Danes",
                                "month" to "Ta mesec",
                                "lastMonth" to "Prejšnji mesec",
                                "year" to "Letos",
                                "all" to "Vse"
                            ).forEach { (value, label) ->
                                AssistChip(
                                    onClick = { writeQuery(query, readQuery(query).period(value)) },
                                    label = { Text(label, maxLines = 1) },
                                    enabled = ready
                                )
                            }
                        }
                        // The two date fields share the row width equally through weight(1f).
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            val reportQuery = readQuery(query)
                            // Input is trimmed before it is stored, so leading and trailing spaces
                            // never reach the from value.
                            OutlinedTextField(
                                value = reportQuery.from,
                                onValueChange = { writeQuery(query, readQuery(query).copy(from = it.trim())) },
                                modifier = Modifier.weight(1f),
                                enabled = ready,
                                label = { Text("Od") },
                                singleLine = true
                            )
                            OutlinedTextField(
                                value = readQuery(query).to,
                                onValueChange = { writeQuery(query, readQuery(query).copy(to = it.trim())) },
                                modifier = Modifier.weight(1f),
                                enabled = ready,
                                label = { Text("Do") },
                                singleLine = true
                            )
                        }
                        // For the payments report the period applies to the receipt date, so the
                        // date-basis select is replaced by an explanation. For every other report
                        // the period can follow either the issue date or the service date.
                        if (readQuery(query).report == "payments") {
                            Text(
                                "Obdobje velja za datum prejema plačila. Način plačila filtrira dejanski prejem; stanje plačila je trenutno stanje dokumenta.",
                                style = MaterialTheme.typography.bodySmall
                            )
                        } else {
                            ReportSelect(
                                label = "Obdobje po",
                                selected = readQuery(query).dateBasis,
                                choices = listOf(ReportChoice("issue", "Datumu izdaje"), ReportChoice("service", "Datumu storitve")),
                                enabled = ready
                            ) { writeQuery(query, readQuery(query).copy(dateBasis = it)) }
                        }
                        val premiseQuery = readQuery(query)
                        // An empty value means all premises, and "__none" selects documents
                        // without a premise. Each loaded premise name is used as both the value
                        // and the label.
                        ReportSelect(
                            label = "Poslovni prostor",
                            selected = premiseQuery.premise,
                            choices = listOf(ReportChoice("", "Vsi prostori"), ReportChoice("__none", "Brez prostora")) + choices.premises.map { ReportChoice(it, it) },
                            enabled = ready
                        ) { writeQuery(query, readQuery(query).selectPremise(it)) }
                        // After the premise filter, entries with an empty device name are dropped
                        // and duplicates are removed. For devices (P1, K1), (P2, K1) and (no
                        // premise, K2): all premises give K1 and K2, P1 gives K1, and "__none"
                        // gives K2.
                        val deviceQuery = readQuery(query)
                        // Devices of the selected premise; "__none" keeps devices without a premise
                        ReportSelect(
                            label = "Naprava / blagajna",
                            selected = deviceQuery.device,
                            choices = listOf(ReportChoice("", "Vse naprave")) + choices.devices
                                .filter { readQuery(query).premise.isEmpty() || it.premise == readQuery(query).premise || (readQuery(query).premise == "__none" && it.premise.isEmpty()) }
                                .map { it.device }
                                .filter { it.isNotEmpty() }
                                .distinct()
                                .map { ReportChoice(it, it) },
                            enabled = ready
                        ) { writeQuery(query, readQuery(query).copy(device = it)) }
                        // The button flips the advanced flag, which decides whether the block
                        // below is shown. The button's content is drawn by TextButtonContent from
                        // the same flag.
                        TextButton(
                            onClick = { writeAdvanced(advanced, !readAdvanced(advanced)) }
                        ) { TextButtonContent(advanced) }
                        if (readAdvanced(advanced)) {
                            // These filters stay in the query even while the block is collapsed,
                            // because hiding the block writes nothing.
                            val hiddenFiltersQuery = readQuery(query)
                            ReportSelect(
                                label = "Vrsta dokumenta",
                                selected = hiddenFiltersQuery.docType,
                                choices = listOf(ReportChoice("", "Vse vrste")) + choices.docTypes,
                                enabled = ready
                            ) { writeQuery(query, readQuery(query).copy(docType = it)) }
                            // An empty value means no payment-state filter. The other keys are
                            // passed on unchanged as part of the query.
                            ReportSelect(
                                label = "Stanje plačila",
                                selected = readQuery(query).payment,
                                choices = listOf(
                                    ReportChoice("", "Vsa stanja"),
                                    ReportChoice("open", "Odprti"),
                                    ReportChoice("unpaid", "Neplačani"),
                                    ReportChoice("partial", "Delno plačani"),
                                    ReportChoice("paid", "Plačani"),
                                    ReportChoice("overdue", "Zapadli")
                                ),
                                enabled = ready
                            ) { writeQuery(query, readQuery(query).copy(payment = it)) }
                            // The same method field filters on different things depending on the
                            // report type: for payments it is the method of the received payment,
                            // otherwise the payment method of the document. Only the label
                            // changes.
                            ReportSelect(
                                label = if (readQuery(query).report == "payments") "Način prejetega plačila" else "Način plačila dokumenta",
                                selected = readQuery(query).method,
                                choices = listOf(ReportChoice("", "Vsi načini")) + choices.methods,
                                enabled = ready
                            ) { writeQuery(query, readQuery(query).copy(method = it)) }
                            // An empty value keeps every currency, and the amounts stay separated
                            // per currency as the heading note says.
                            ReportSelect(
                                label = "Valuta",
                                selected = readQuery(query).currency,
                                choices = listOf(ReportChoice("", "Vse valute (ločeno)")) + choices.currencies.map { ReportChoice(it, it) },
                                enabled = ready
                            ) { writeQuery(query, readQuery(query).copy(currency = it)) }
                            // VAT rates are in basis points, shown as percent
                            ReportSelect(
                                label = "DDV",
                                selected = readQuery(query).vatBps,
                                choices = listOf(ReportChoice("", "Vse stopnje")) + choices.vatRates.map {
                                    // The stored value is the raw basis-point number as text. The
                                    // label treats it as an unscaled value with scale 2: 2200
                                    // becomes 22.00, then 22 after stripTrailingZeros, shown as
                                    // "22 %"; 950 becomes "9.5 %". toPlainString keeps 2000 (2E+1
                                    // after stripping) as "20".
                                    ReportChoice(
                                        it.toString(),
                                        BigDecimal.valueOf(it.toLong(), 2).stripTrailingZeros().toPlainString() + " %"
                                    )
                                },
                                enabled = ready
                            ) { writeQuery(query, readQuery(query).copy(vatBps = it)) }
                            // Typing a partner clears partnerKey, so free text replaces any
                            // partner that was picked from a result row. Without this, the stale
                            // key would stay in the query next to the new text.
                            OutlinedTextField(
                                value = readQuery(query).partner,
                                onValueChange = { writeQuery(query, readQuery(query).copy(partner = it, partnerKey = "")) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = ready,
                                label = { Text("Partner") }
                            )
                            // Clears itemKey for the same reason as partnerKey above.
                            OutlinedTextField(
                                value = readQuery(query).item,
                                onValueChange = { writeQuery(query, readQuery(query).copy(item = it, itemKey = "")) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = ready,
                                label = { Text("Postavka, koda ali oznaka") }
                            )
                            OutlinedTextField(
                                value = readQuery(query).search,
                                onValueChange = { writeQuery(query, readQuery(query).copy(search = it)) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = ready,
                                label = { Text("Iskanje dokumenta") }
                            )
                            // The option for cancelled pairs exists only for non-payment reports.
                            // A value set earlier stays in the query when the user switches to
                            // payments.
                            if (readQuery(query).report != "payments") {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    // The box is checked only when the value is exactly "include".
                                    // Unchecking writes an empty string.
                                    Checkbox(
                                        checked = readQuery(query).cancelled == "include",
                                        onCheckedChange = {
                                            writeQuery(
                                                query,
                                                readQuery(query).copy(
                                                    cancelled = if (it) {
                                                        "include"
                                                    } else {
                                                        ""
                                                    }
                                                )
                                            )
                                        },
                                        enabled = ready
                                    )
                                    Text("Vključi stornirane pare")
                                }
                            }
                        }
                        // Shows which row selection is active. partnerKey wins when both keys are
                        // set, and the text disappears once typing in the matching field clears
                        // the key.
                        if (readQuery(query).partnerKey.isNotEmpty() || readQuery(query).itemKey.isNotEmpty()) {
                            Text(
                                "Izbor iz vrstice: ${readQuery(query).partnerKey.ifEmpty { readQuery(query).itemKey }}",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The query is read at click time and passed as the value to run. The
                            // query state itself is also passed, next to the result and executed
                            // states.
                            Button(
                                onClick = {
                                    runReport(
                                        scope,
                                        busy,
                                        optionsState,
                                        error,
                                        query,
                                        result,
                                        executed,
                                        loadReport,
                                        readQuery(query)
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                enabled = ready
                            ) { Text("Prikaži") }
                            // Builds a fresh query that keeps only the chosen report. All other
                            // filters return to the constructor defaults.
                            OutlinedButton(
                                onClick = {
                                    writeQuery(query, BusinessReportQuery(report = readQuery(query).report))
                                },
                                modifier = Modifier.weight(1f),
                                enabled = ready
                            ) { Text("Ponastavi") }
                        }
                    } else if (!busy.value) {
                        // Choices are not loaded yet: offer to load them again
                        OutlinedButton(
                            onClick = {
                                loadOptions(
                                    scope,
                                    busy,
                                    error,
                                    optionsState,
                                    result,
                                    executed,
                                    loadChoices,
                                    query,
                                    loadReport
                                )
                            }
                        ) { Text("Poskusi znova") }
                    }
                    // The bar appears for any busy state, so it covers both loading choices and
                    // running a report.
                    if (busy.value) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    error.value?.let { message ->
                        Text(message, color = MaterialTheme.colorScheme.error)
                    }
                    // executed holds the query behind the current result. Because queries are
                    // compared by value, any changed field after a run, such as picking another
                    // currency, shows this notice until the report is run again.
                    if (result.value != null && executed.value != readQuery(query)) {
                        Text("Filtri so spremenjeni. Pritisnite Prikaži; stari rezultati in prenosi so skriti.")
                    }
                }
    }
}
