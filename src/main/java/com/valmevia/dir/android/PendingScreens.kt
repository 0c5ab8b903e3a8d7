/*
 * Stand-ins for screens that the shell routes to but whose files are not in the build yet, so the
 * shell compiles and opens an empty page meanwhile. Each has the signature its caller uses; the
 * issue named beside it brings the real screen and deletes the stand-in here.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Issue 11 (invoice scan, received) replaces these two; issue 12 (purchases) PurchaseScreen (PurchaseUi.kt).
@Composable fun InvoiceScanScreen(state: DirState, modifier: Modifier, onScanned: (String) -> Unit) = Box(modifier)
@Composable fun ReceivedScreen(state: DirState, modifier: Modifier, focus: String?) = Box(modifier)
@Composable fun PurchaseScreen(state: DirState, modifier: Modifier = Modifier) = Box(modifier)

// Issue 14 (stock, stocktake, production, recipes) replaces these four (StocktakeUi.kt, ProductionEditorUi.kt).
@Composable fun StockScreen(state: DirState, modifier: Modifier, onInventory: () -> Unit) = Box(modifier)
@Composable fun StocktakeScreen(state: DirState, modifier: Modifier = Modifier) = Box(modifier)
@Composable fun ProductionScreen(state: DirState, vm: DirViewModel, modifier: Modifier) = Box(modifier)
@Composable fun ProductionEditorScreen(state: DirState, model: DirViewModel, modifier: Modifier = Modifier) = Box(modifier)

// Issue 15 (reports and exports) replaces these two (BusinessReportsUi.kt).
@Composable fun BusinessReportsScreen(state: DirState, vm: DirViewModel, modifier: Modifier = Modifier) = Box(modifier)
@Composable fun ExportsScreen(state: DirState, vm: DirViewModel, modifier: Modifier) = Box(modifier)

// Issue 16 (device workspaces) replaces these two (WorkspaceUi.kt, WorkspaceRow.kt); until then the
// row holds the refresh and the company switch without the workspace switcher.
@Composable fun DeviceWorkspaceShell(state: DirState, vm: DirViewModel) = Box(Modifier)
@Composable
fun WorkspaceRow(state: DirState, model: DirViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("dIR", fontWeight = FontWeight.Bold)
        IconButton(model::refresh) { Icon(Icons.Default.Refresh, "Osveži") }
        state.session?.let { OrganisationSwitcher(session = it, onSelect = { id -> model.switchOrg(id) }, compact = true) }
    }
}

