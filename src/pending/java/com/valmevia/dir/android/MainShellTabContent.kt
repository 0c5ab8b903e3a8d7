/*
 * Picks the screen body for the selected tab, reading the same tab and morePage states that the
 * bottom bar writes. Most screens get the shared DirState and modifier. Some also get view-model
 * method references, and others get the view model itself. Under More, a null morePage shows the
 * hub and any other value shows its page. Several screens move between pages by writing morePage
 * directly.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier

/**
 * Bundles everything the tab body needs so that it can be called as a composable. invoke reads the
 * tab and morePage states, so it recomposes when either changes.
 */
private class MainShellTabContent(
    private val state: DirState,
    private val contentModifier: Modifier,
    private val vm: DirViewModel,
    private val tab: MutableState<Tab>,
    private val morePage: MutableState<MorePage?>,
    private val tabState: SaveableStateHolder,
) {
                        @Composable
                        operator fun invoke() {
                        when (tab.value) {
                            Tab.Home -> Dashboard(state, contentModifier)
                            Tab.Invoices -> InvoiceList(
                                state = state,
                                onOpen = vm::openInvoice,
                                onNew = vm::newInvoice,
                                modifier = contentModifier,
                                onReports = if ((state.session?.capabilities ?: emptySet()).contains("export.read")) {
                                    { tab.value = Tab.More; morePage.value = MorePage.Reports }
                                } else null,
                            )
                            Tab.Partners -> PartnersScreen(state, vm::savePartner, vm::deletePartner, contentModifier)
                            Tab.Catalogue -> CatalogueScreen(state, vm::saveItem, vm::deleteItem, contentModifier)
                            // Each More page gets its own saveable key, more-<page name> or
                            // more-hub (for example, Reports gives more-Reports). This keeps each
                            // page's remembered UI state separate and restores it when that page
                            // is shown again.
                            Tab.More -> tabState.SaveableStateProvider("more-${morePage.value?.name ?: "hub"}") {
                              when (morePage.value) {
                                null -> MoreHubScreen(state, { morePage.value = it }, contentModifier)
                                MorePage.Bank -> BankScreen(state, vm, contentModifier)
                                // Stock leads on to stocktaking by switching the More page to
                                // Inventory.
                                MorePage.Stock -> StockScreen(state, contentModifier, onTakeInventory = { morePage.value = MorePage.Inventory })
                                MorePage.Inventory -> StocktakeScreen(state, contentModifier)
                                MorePage.Production -> ProductionScreen(state, vm, contentModifier)
                                MorePage.Recipes -> ProductionEditorScreen(state, vm, contentModifier)
                                MorePage.Team -> TeamScreen(state, contentModifier)
                                MorePage.Reports -> BusinessReportsScreen(state = state, vm = vm, modifier = contentModifier)
                                MorePage.Exports -> ExportsScreen(state, vm, modifier = contentModifier)
                                MorePage.Billing -> BillingScreen(state, contentModifier)
                                MorePage.Update -> UpdateScreen(contentModifier)
                                MorePage.Settings -> SettingsScreen(state, vm, contentModifier)
                                MorePage.Help -> HelpScreen(
                                    state = state,
                                    modifier = contentModifier,
                                    onCheckUpdates = { morePage.value = MorePage.Update },
                                )
                                }
                            }
                        }
                    }
                }
