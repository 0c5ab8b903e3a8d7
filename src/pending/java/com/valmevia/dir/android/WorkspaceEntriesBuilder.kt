/*
 * Bundles the inputs for the entitlement-based workspace entries into a LazyListScope function
 * object, so the list content can be built later from a single value.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Fills a lazy list with the workspace entries for the given entitlement.
class WorkspaceEntriesBuilder(
    private val entitlement: WorkspaceEntitlement,
    private val canResumeCurrentStoredOperation: Boolean,
    private val operationTotal: Long,
    private val onResume: (Any?, Any?, Any?) -> Unit,
    private val selectedOperationBusinessMode: MutableState<String>,
    private val selectedOperationReportOutlet: MutableState<String>,
    private val selectedOperationArrivalDate: MutableState<String>,
    private val selectedOperationPaymentDate: MutableState<String>,
    private val selectedOrderListAction: MutableState<PhoneOrderListAction?>,
    private val showSelectedOrderDetail: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * Forwards all fields plus the scope to addWorkspaceEntries. The MutableState holders are
     * passed as-is, so any writes made there reach the caller's state.
     */
    override fun invoke(scope: LazyListScope) {
        // Positional order must track addWorkspaceEntries' parameters, because the adjacent
        // MutableState<String> selections would still compile if swapped.
        addWorkspaceEntries(
            entitlement,
            canResumeCurrentStoredOperation,
            operationTotal,
            onResume,
            selectedOperationBusinessMode,
            selectedOperationReportOutlet,
            selectedOperationArrivalDate,
            selectedOperationPaymentDate,
            selectedOrderListAction,
            showSelectedOrderDetail,
            scope,
        )
    }
}
