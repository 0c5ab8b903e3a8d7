/*
 * Captures the device workspace's list-building inputs in a function object of LazyListScope. That
 * object can be passed wherever a LazyListScope builder is expected and run later against a real
 * scope.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Fills a lazy list with the device workspace entries.
class DeviceEntriesBuilder(
    private val items: List<WorkspaceTabItem>,
    private val canResumeCurrentStoredOperation: Boolean,
    private val workspace: DeviceWorkspace,
    private val entitlement: WorkspaceEntitlement,
    private val selectedOperationBusinessMode: MutableState<String>,
    private val selectedOperationReportOutlet: MutableState<String>,
    private val selectedOperationArrivalDate: MutableState<String>,
    private val selectedOperationPaymentDate: MutableState<String>,
    private val showSelectedOrderDetail: MutableState<Boolean>,
    private val state: DirState,
    private val onCommand: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val visibleUpdateCheckItems: List<UpdateCheckBoxItem>,
    private val operationTotal: Long,
) : (LazyListScope) -> Unit {
    /**
     * Forwards every constructor value unchanged, together with the scope, to addDeviceEntries.
     * The MutableState fields are passed as the same holders, so any writes made there land in the
     * caller's state.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional and must follow addDeviceEntries' parameter order. The four
        // MutableState<String> selections sit side by side, so a swap would still compile but
        // would mix up the fields.
        addDeviceEntries(
            items,
            canResumeCurrentStoredOperation,
            workspace,
            entitlement,
            selectedOperationBusinessMode,
            selectedOperationReportOutlet,
            selectedOperationArrivalDate,
            selectedOperationPaymentDate,
            showSelectedOrderDetail,
            state,
            onCommand,
            visibleUpdateCheckItems,
            operationTotal,
            scope,
        )
    }
}
