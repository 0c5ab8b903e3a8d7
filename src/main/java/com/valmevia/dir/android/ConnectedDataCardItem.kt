/*
 * Renders one lazy-list item showing data status. Standalone mode shows only the local data
 * summary. Any other mode shows the connected card, whose refresh goes to the view model and whose
 * three transfer buttons write into the shared transferAction state.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ConnectedDataCardItem(
    private val state: DirState,
    private val vm: DirViewModel,
    private val transferAction: MutableState<SettingsTransferAction?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        if (state.mode == OperatingMode.Standalone) {
            StandaloneDataCard(summary = state.localDataSummary)
        } else {
            // Keyed on vm, so the same refresh wrapper survives recomposition and is rebuilt only
            // when the view model instance changes.
            val onRefresh = remember(vm) { RefreshCallback(vm) }
            // Each transfer button only selects the pending action; the transfer itself is confirmed elsewhere.
            val onPortalToPhone = remember { { transferAction.value = SettingsTransferAction.PortalToPhone } }
            val onPhoneToPortal = remember { { transferAction.value = SettingsTransferAction.PhoneToPortal } }
            val onMasterDataToPortal = remember { { transferAction.value = SettingsTransferAction.MasterDataToPortal } }
            ConnectedDataCard(state, onRefresh, onPortalToPhone, onPhoneToPortal, onMasterDataToPortal)
        }
    }
}
