/*
 * Chooses which screen the workspace shell shows, first from the page held in the shared pageState
 * and then, on the Operation page, from the device workspace recorded in state. Outside Standalone
 * mode, the Entry, Bar, Restaurant, Guide and Park workspaces go to portal screens, while
 * Standalone mode draws the local workspace screens. Callback adapters that wrap the view model
 * are built inside remember keyed on vm, so each adapter object stays the same across
 * recompositions. All screens receive the same content modifier.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class DeviceWorkspaceShellContent(
    private val state: DirState,
    private val entitlement: WorkspaceEntitlement,
    private val vm: DirViewModel,
    private val content: Modifier,
    private val pageState: androidx.compose.runtime.MutableState<WorkspacePage>
) {
    @Composable
    operator fun invoke() {
        // Reading value during composition subscribes this composable, so a write to pageState
        // elsewhere recomposes it and swaps the screen.
        val page = pageState.value
        when (page) {
            WorkspacePage.Operation -> {
                when (state.workspace) {
                    DeviceWorkspace.Entry -> {
                        // Every mode except Standalone takes the portal branch: Standalone shows
                        // EntryWorkspaceScreen and any other mode shows PortalEntryScreen.
                        if (state.mode != OperatingMode.Standalone) {
                            PortalEntryScreen(
                                state,
                                content
                            )
                        } else {
                            // Only the active flag of the entitlement is passed, not the whole
                            // entitlement.
                            EntryWorkspaceScreen(
                                state,
                                vm,
                                entitlement.active,
                                content
                            )
                        }
                    }

                    DeviceWorkspace.Taxi -> {
                        // Taxi has no mode check, so the same screen appears in every operating
                        // mode.
                        TaxiWorkspaceScreen(
                            state,
                            entitlement,
                            vm,
                            content
                        )
                    }

                    DeviceWorkspace.Bar -> {
                        if (state.mode != OperatingMode.Standalone) {
                            // Bar and Restaurant share PortalPosScreen outside Standalone and
                            // differ only in their local screen.
                            PortalPosScreen(state, vm, content)
                        } else {
                            HospitalityWorkspaceScreen(
                                state,
                                DeviceWorkspace.Bar,
                                entitlement,
                                remember(vm) {
                                    WorkspaceBarActionRef(vm)
                                },
                                content
                            )
                        }
                    }

                    DeviceWorkspace.Restaurant -> {
                        if (state.mode != OperatingMode.Standalone) {
                            PortalPosScreen(state, vm, content)
                        } else {
                            // The same hospitality screen serves both workspaces, told apart by
                            // the workspace value and the adapter type passed in.
                            HospitalityWorkspaceScreen(
                                state,
                                DeviceWorkspace.Restaurant,
                                entitlement,
                                remember(vm) {
                                    WorkspaceRestaurantActionRef(vm)
                                },
                                content
                            )
                        }
                    }

                    DeviceWorkspace.Guide -> {
                        if (state.mode != OperatingMode.Standalone) {
                            // Guide and Park share PortalServiceScreen outside Standalone.
                            PortalServiceScreen(state, vm, content)
                        } else {
                            // Unlike the other local screens, the guide screen is given no state.
                            GuideWorkspaceScreen(
                                entitlement,
                                remember(vm) {
                                    WorkspaceGuideActionRef(vm)
                                },
                                content
                            )
                        }
                    }

                    DeviceWorkspace.Park -> {
                        if (state.mode != OperatingMode.Standalone) {
                            PortalServiceScreen(
                                state,
                                vm,
                                content
                            )
                        } else {
                            ParkWorkspaceScreen(
                                state,
                                vm,
                                entitlement.active,
                                content
                            )
                        }
                    }

                    // The Invoicing workspace draws nothing on the Operation page; invoice content
                    // appears only on the Invoices page.
                    DeviceWorkspace.Invoicing -> Unit
                }
            }

            WorkspacePage.Update -> UpdateScreen(content)
            // The Device page gets two separately remembered adapters, one for selection and one
            // for closing.
            WorkspacePage.Device -> WorkspaceDeviceScreen(
                state,
                entitlement,
                remember(
                    vm
                ) {
                    WorkspaceDeviceSelectRef(vm)
                },
                content,
                remember(vm) { WorkspaceDeviceCloseRef(vm) })

            WorkspacePage.Invoices -> {
                // As on the Device page, the select and close adapters are each remembered against
                // vm.
                InvoiceList(
                    state,
                    remember(vm) {
                        WorkspaceInvoiceSelectRef(vm)
                    }, remember(vm) {
                        WorkspaceInvoiceCloseRef(vm)
                    }, content
                )
            }
        }
    }
}
