/*
 * A no-argument callback bound to one report row that passes the row to drillReport together with
 * the query, busy, options, error, result and executed-query holders, the coroutine scope and the
 * report loader. It keeps no state beyond these references. ItemContentLambda remembers one
 * instance for each row that has drill data and builds a new one when the row instance or the
 * query holder changes.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DrillAction(
    private val row: BusinessReportRow,
    private val queryState: MutableState<BusinessReportQuery?>,
    private val coroutineScope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val optionsState: MutableState<BusinessReportOptions?>,
    private val errorState: MutableState<String?>,
    private val resultState: MutableState<BusinessReportResult?>,
    private val executedState: MutableState<BusinessReportQuery?>,
    private val loadReport: suspend (BusinessReportQuery) -> BusinessReportResult,
) : Function0<Unit> {
    override fun invoke() {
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
