/*
 * Renders the body of the main shell: the selected bottom tab picks a screen, and the More tab
 * routes further by a page value. The caller owns the tab, page and received-focus states. Screens
 * navigate by writing those states from their callbacks, which recomposes this function onto the
 * new screen. Save and delete callbacks go to the view model, and several More pages also get the
 * view model directly.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier

@Composable
internal fun MainShellContent(
    state: DirState,
    contentModifier: Modifier,
    vm: DirViewModel,
    tab: MutableState<Tab>,
    morePage: MutableState<MorePage?>,
    tabState: SaveableStateHolder,
    receivedFocus: MutableState<String?>,
) {
    when (tab.value) {
        Tab.Home -> Dashboard(state, modifier = contentModifier)
        Tab.Invoices -> InvoiceList(
            state,
            onOpen = vm::openInvoice,
            onNew = vm::newInvoice,
            modifier = contentModifier,
            onReports = if ("export.read" in state.session?.capabilities.orEmpty()) ({
                tab.value = Tab.More; morePage.value = MorePage.Reports
            }) else null,
        )
        // Saves forward the caller's `after` continuation to the view model unchanged. Deletes go
        // straight to the matching view model method.
        Tab.Partners -> PartnersScreen(state, { p, after -> vm.savePartner(p, after) }, vm::deletePartner, contentModifier)
        Tab.Catalogue -> CatalogueScreen(state, { item, after -> vm.saveItem(item, after) }, vm::deleteItem, contentModifier)
        Tab.More -> {
            // Route inside the More destination; SaveableStateHolder keeps each page's
            // state.
            tabState.SaveableStateProvider("more-${morePage.value?.name ?: "hub"}") {
                when (val page = morePage.value) {
                    // Opening a page from the hub clears any search seeded for an
                    // earlier visit.
                    null -> MoreHubScreen(
                        state,
                        onOpen = {
                            receivedFocus.value = null
                            morePage.value = it
                        },
                        modifier = contentModifier,
                    )
                    // A scanned invoice opens Received, focused on the scanned id.
                    MorePage.InvoiceScan -> InvoiceScanScreen(
                        state,
                        modifier = contentModifier,
                        onScanned = { number ->
                            receivedFocus.value = number
                            morePage.value = MorePage.Received
                        },
                    )
                    // Keyed on the focused id so each focus gets its own screen state.
                    MorePage.Received -> key(receivedFocus.value) {
                        // Opened from the hub, the focus is always null, because the hub clears it
                        // first. Opened from a scan, it carries the scanned number.
                        ReceivedScreen(state, contentModifier, receivedFocus.value)
                    }
                    MorePage.Statements -> StatementsScreen(state, modifier = contentModifier)
                    MorePage.Bank -> BankScreen(state, vm, modifier = contentModifier)
                    MorePage.Purchases -> PurchaseScreen(state, modifier = contentModifier)
                    MorePage.Stock -> StockScreen(
                        state,
                        modifier = contentModifier,
                        onInventory = { morePage.value = MorePage.Inventory },
                    )
                    MorePage.Inventory -> StocktakeScreen(state, contentModifier)
                    MorePage.Production -> ProductionScreen(state, vm, contentModifier)
                    MorePage.Recipes -> ProductionEditorScreen(state, vm, contentModifier)
                    MorePage.Team -> TeamScreen(state, contentModifier)
                    MorePage.Reports -> BusinessReportsScreen(
                        state,
                        vm = vm,
                        modifier = contentModifier,
                    )
                    MorePage.Exports -> ExportsScreen(state, vm, modifier = contentModifier)
                    MorePage.Billing -> BillingScreen(state, modifier = contentModifier)
                    MorePage.Update -> UpdateScreen(modifier = contentModifier)
                    MorePage.Settings -> SettingsScreen(state, vm, modifier = contentModifier)
                    MorePage.Help -> HelpScreen(
                        state,
                        contentModifier,
                        onUpdate = { morePage.value = MorePage.Update },
                    )
                }
            }
        }
    }
}
