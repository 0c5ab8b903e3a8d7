package com.valmevia.dir.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

@Composable
fun DirAppContent(state: DirState, vm: DirViewModel) {
    // Keyed on market, mode, session and login state so the whole screen tree
    // is rebuilt whenever any of them changes.
    key(state.market, state.mode, state.session?.email, state.session?.org?.id, state.loginRequired) {
        // The holder is created inside the key block, so saved workspace state is discarded
        // whenever the keyed values change.
        val holder = rememberSaveableStateHolder()
        // Order matters: no mode shows the picker first, then login, then an open invoice, then
        // the workspaces.
        if (state.mode == null) ModePicker(state.market, SelectMarketFunction(vm), ChooseModeFunction(vm))
        else if (state.loginRequired && state.mode != OperatingMode.Standalone)
            LoginScreen(
                state.mode,
                state.market,
                SelectMarketFunction(vm),
                LoginFunction(vm),
                vm::requestPasswordReset,
                vm::resetMode,
                state.loading,
            )
        else if (state.selectedInvoice != null) InvoiceEditor(state, state.selectedInvoice, vm)
        else holder.SaveableStateProvider(state.workspace.name) {
            // Each workspace keeps its own saved UI state.
            if (state.workspace != DeviceWorkspace.Invoicing) DeviceWorkspaceShell(state, vm)
            else MainShell(state, vm)
        }
    }
}
