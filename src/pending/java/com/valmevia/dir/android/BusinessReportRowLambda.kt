/*
 * Renders the whole business report as a single lazy-list item holding one table, and decides what
 * a row click does from the session's capabilities and the row's drill data. The click handler and
 * the clickability predicate are each kept in the composer's remembered slot inside their own
 * replace group. Each is rebuilt only when the Compose change checks see a different state, view
 * model or query holder. A click on a row with a positive document id opens its invoice when the
 * session has invoice.read; otherwise a row with drill data is passed to drillReport along with
 * the shared state holders and the loader.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

internal class BusinessReportRowLambda(
    private val shown: BusinessReportResult,
    private val sorted: List<BusinessReportRow>,
    private val state: DirState,
    private val vm: DirViewModel,
    private val queryState: MutableState<BusinessReportQuery?>,
    private val busyState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val optionsState: MutableState<BusinessReportOptions?>,
    private val errorState: MutableState<String?>,
    private val resultState: MutableState<BusinessReportResult?>,
    private val executedState: MutableState<BusinessReportQuery?>,
    private val loadReport: suspend (BusinessReportQuery) -> BusinessReportResult,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // When the masked change bits equal 16 and the composer allows skipping, the earlier
        // output is reused and neither tracing nor the table call runs.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1381071862,
                    changed,
                    -1,
                    "com.valmevia.dir.android.BusinessReportsScreen.<anonymous>.<anonymous>.<anonymous> (BusinessReportsUi.kt:213)",
                )
            }
            val columns: List<BusinessReportColumn> = shown.columns
            val rows: List<BusinessReportRow> = sorted
            // A running report request or a loading directory disables the whole table; for
            // example busy false and loading true gives false.
            val enabled: Boolean = !busyState.value && !state.loading
            composer.startReplaceGroup(-679562773)
            // Only these three inputs are compared, so the other captured holders, the scope and
            // the loader stay as they were when the handler was built.
            val clickChanged =
                composer.changedInstance(state) or composer.changedInstance(vm) or composer.changed(queryState)
            val onRowClick: (BusinessReportRow) -> Unit
            val rememberedClick: Any? = composer.rememberedValue()
            // Composer.Empty means the slot holds nothing yet, so the first composition always
            // builds the handler.
            if (clickChanged ||
                rememberedClick == Composer.Empty
            ) {
                // Open the invoice when the session may read it, otherwise drill into the row.
                val newClick: (BusinessReportRow) -> Unit =
                    { row: BusinessReportRow ->
                        run {
                            // A document id of 0 or less means the row has no invoice, and null
                            // capabilities count as empty; for example id 42 without invoice.read
                            // falls through to the drill check.
                            if (row.documentId > 0 &&
                                state.session
                                    ?.capabilities
                                    .orEmpty()
                                    .contains("invoice.read")
                            ) {
                                vm.openInvoice(row.documentId)
                                // Opening the invoice takes precedence, so a row that has both an
                                // invoice and drill data never drills on click.
                                return@run
                            }
                            if (row.drill
                                    .isNotEmpty()
                            ) {
                                drillReport(
                                    queryState = queryState,
                                    coroutineScope = coroutineScope,
                                    busyState = busyState,
                                    optionsState = optionsState,
                                    errorState = errorState,
                                    resultState = resultState,
                                    executedState = executedState,
                                    loadReport = loadReport,
                                    row = row,
                                )
                            }
                        }
                    }
                composer.updateRememberedValue(newClick)
                onRowClick = newClick
            } else {
                // On reuse, the slot holds the handler an earlier composition stored, so the cast
                // matches what updateRememberedValue wrote.
                @Suppress("UNCHECKED_CAST")
                onRowClick = rememberedClick as (BusinessReportRow) -> Unit
            }
            composer.endReplaceGroup()
            // Giving the predicate its own group keeps its remembered slot apart from the click
            // handler's slot.
            composer.startReplaceGroup(-679555504)
            // The predicate captures only state, so only a new state instance rebuilds it.
            val clickableChanged = composer.changedInstance(state)
            val isRowClickable: (BusinessReportRow) -> Boolean
            val rememberedClickable: Any? = composer.rememberedValue()
            if (clickableChanged ||
                rememberedClickable == Composer.Empty
            ) {
                val newClickable: (BusinessReportRow) -> Boolean =
                    { row: BusinessReportRow ->
                        run {
                            // Matches onRowClick: a row is clickable when it has drill data or a
                            // positive document id with invoice.read; empty drill data with id 0
                            // gives false.
                            if (!row.drill
                                    .isNotEmpty()
                            ) {
                                if (!(row.documentId > 0 &&
                                        state.session
                                            ?.capabilities
                                            .orEmpty()
                                            .contains("invoice.read"))
                                ) {
                                    return@run false
                                }
                            }
                            return@run true
                        }
                    }
                composer.updateRememberedValue(newClickable)
                isRowClickable = newClickable
            } else {
                @Suppress("UNCHECKED_CAST")
                isRowClickable = rememberedClickable as (BusinessReportRow) -> Boolean
            }
            composer.endReplaceGroup()
            // A changed value of 0 carries no stability hints, so BusinessReportTable compares its
            // arguments itself.
            BusinessReportTable(
                columns = columns,
                rows = rows,
                enabled = enabled,
                onRowClick = onRowClick,
                isRowClickable = isRowClickable,
                composer = composer,
                changed = 0b0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
