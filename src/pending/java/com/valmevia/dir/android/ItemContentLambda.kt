/*
 * Composes one card for each report row in an indexed lazy list. For each index it takes the row
 * and builds an invoice action only when the row has a positive document id and the session holds
 * invoice.read. It builds a drill action only when the row carries drill data, and passes null for
 * any action it does not build. Each action object is cached in the composer's remembered slots
 * inside nested replace groups and rebuilt when the view model, the row or the query holder
 * changes. Cards are disabled while busyState is set or the directory state is loading.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

class ItemContentLambda(
    private val items: List<BusinessReportRow>,
    private val shown: BusinessReportResult,
    private val state: DirState,
    private val vm: DirViewModel,
    private val queryState: MutableState<BusinessReportQuery?>,
    private val coroutineScope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val optionsState: MutableState<BusinessReportOptions?>,
    private val errorState: MutableState<String?>,
    private val resultState: MutableState<BusinessReportResult?>,
    private val executedState: MutableState<BusinessReportQuery?>,
    private val loadReport: suspend (BusinessReportQuery) -> BusinessReportResult,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller gave no change information for itemScope, the composer check fills its
        // slot with 4 if it changed or 2 if it stayed the same.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        }
        // The index slot is filled the same way: 32 if the index changed, 16 if it stayed the
        // same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs the masked value 146, with the force bit clear and itemScope and index
        // both marked unchanged, and the composer must also allow skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
                )
            }
            val row: BusinessReportRow = items[index]
            composer.startReplaceGroup(408798976)
            val columns: List<BusinessReportColumn> = shown.columns
            composer.startReplaceGroup(-679547604)
            val onInvoice: (() -> Unit)? =
                run onInvoice@{
                    // Returning null removes the invoice action entirely; for example document id
                    // 0, or a session without invoice.read, gives onInvoice = null.
                    if (!(row.documentId > 0) ||
                        !state.session
                            ?.capabilities
                            .orEmpty()
                            .contains("invoice.read")
                    ) {
                        return@onInvoice null
                    }
                    // The remembered slot sits in its own replace group, so this branch can appear
                    // or vanish between recompositions without shifting the slots read after it.
                    composer.startReplaceGroup(-679545011)
                    // changedInstance compares by identity, so a new row object with equal
                    // contents still rebuilds the action.
                    val invoiceChanged = composer.changedInstance(vm) or composer.changedInstance(row)
                    var rememberedInvoice: Any? = composer.rememberedValue()
                    if (invoiceChanged ||
                        rememberedInvoice == Composer.Empty
                    ) {
                        rememberedInvoice = InvoiceOpenAction(vm, row)
                        composer.updateRememberedValue(rememberedInvoice)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val action = rememberedInvoice as () -> Unit
                    composer.endReplaceGroup()
                    action
                }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-679542399)
            val onDrill: (() -> Unit)? =
                run onDrill@{
                    if (row.drill
                            .isEmpty()
                    ) {
                        return@onDrill null
                    }
                    composer.startReplaceGroup(-679541511)
                    // The query holder and the row instance are compared; the other holders and
                    // the loader are not, so a cached DrillAction keeps the ones it was built
                    // with.
                    val drillChanged = composer.changed(queryState) or composer.changedInstance(row)
                    var rememberedDrill: Any? = composer.rememberedValue()
                    if (drillChanged ||
                        rememberedDrill == Composer.Empty
                    ) {
                        rememberedDrill =
                            DrillAction(
                                row = row,
                                queryState = queryState,
                                coroutineScope = coroutineScope,
                                busyState = busyState,
                                optionsState = optionsState,
                                errorState = errorState,
                                resultState = resultState,
                                executedState = executedState,
                                loadReport = loadReport,
                            )
                        composer.updateRememberedValue(rememberedDrill)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val action = rememberedDrill as () -> Unit
                    composer.endReplaceGroup()
                    action
                }
            composer.endReplaceGroup()
            // enabled is recomputed on every composition, unlike the remembered actions, so a
            // change in busy or loading state takes effect at the next recomposition.
            BusinessReportRowCard(
                columns = columns,
                row = row,
                onInvoice = onInvoice,
                onDrill = onDrill,
                enabled = !busyState.value && !state.loading,
                composer = composer,
                changed = 0b0,
            )
            // Closes the group opened before the column lookup; every open call here must be
            // matched by a close on every path.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
