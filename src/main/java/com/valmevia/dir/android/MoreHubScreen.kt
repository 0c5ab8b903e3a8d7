/*
 * The Več (more) hub: one row per MorePage. A row is enabled when the session may use that page
 * (its read right, and the plan level for stock and production); Nastavitve, Posodobitev and Pomoč
 * are always open. Tapping an enabled row hands its page to onOpen.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Disabled rows are still listed but dimmed to half opacity, and clickable(enabled = false)
 * ignores taps on them.
 */
@Composable
fun MoreHubScreen(state: DirState, onOpen: (MorePage) -> Unit, modifier: Modifier = Modifier) {
    LazyColumn(
        modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Rows are keyed by the page's enum name, which needs each MorePage to appear at most
        // once. hubEntries lists each page once.
        items(hubEntries(state.session), key = { it.page.name }) { entry ->
            ElevatedCard(Modifier.fillMaxWidth().alpha(if (entry.enabled) 1f else 0.5f)) {
                ListItem(
                    modifier = Modifier.clickable(enabled = entry.enabled) { onOpen(entry.page) },
                    headlineContent = { Text(entry.title) },
                    supportingContent = { Text(entry.description) },
                    leadingContent = { Icon(entry.icon, null) },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}

/**
 * Builds every row in a fixed order from the session. With a null session, the capabilities are
 * empty and the level is 0, so only the three rows set to true are enabled, plus the scan row if
 * InvoiceScanContract.allowed(null) allows it.
 */
private fun hubEntries(session: Session?): List<HubEntry> {
    val can = session?.capabilities.orEmpty()
    // A missing session counts as level 0, which fails every level check below. For example, a
    // session with "stock.read" at level 1 sees Zaloga and Popis disabled; at level 2 both are
    // enabled.
    val level = session?.level ?: 0
    // The row title is always the page's own label, so the hub and the top bar show the same name.
    fun entry(page: MorePage, icon: ImageVector, description: String, enabled: Boolean) =
        HubEntry(icon, page.label, description, enabled, page)
    // Some pages share a right: Received and Purchases both use "received.read", Bank and
    // Statements use "bank.read", and Reports and Exports use "export.read". Stock rows need level
    // 2 or higher, and production rows need level 3 or higher.
    return listOf(
        entry(MorePage.InvoiceScan, Icons.Default.DocumentScanner, "Fotografija prejetega računa, prebrana v osnutek.", InvoiceScanContract.allowed(session)),
        entry(MorePage.Received, Icons.AutoMirrored.Filled.ReceiptLong, "Prejeti računi dobaviteljev in njihova obdelava.", "received.read" in can),
        entry(MorePage.Purchases, Icons.Default.ShoppingCart, "Nabava: dokumenti, odobritev in knjiženje.", "received.read" in can),
        entry(MorePage.Bank, Icons.Default.AccountBalance, "Stanja, transakcije in dokazila.", "bank.read" in can),
        entry(MorePage.Statements, Icons.AutoMirrored.Filled.ListAlt, "Uvoz in pregled bančnih izpiskov.", "bank.read" in can),
        entry(MorePage.Stock, Icons.Default.Inventory2, "Vrednost in količine zaloge.", "stock.read" in can && level >= 2),
        entry(MorePage.Inventory, Icons.Default.Inventory, "Popis zaloge.", "stock.read" in can && level >= 2),
        entry(MorePage.Production, Icons.Default.Factory, "Delovni nalogi proizvodnje.", "production.read" in can && level >= 3),
        entry(MorePage.Recipes, Icons.AutoMirrored.Filled.MenuBook, "Kosovnice in recepture.", "production.read" in can && level >= 3),
        entry(MorePage.Team, Icons.Default.Group, "Uporabniki podjetja in njihove vloge.", "user.read" in can),
        entry(MorePage.Reports, Icons.Default.Assessment, "Poslovna poročila po obdobjih.", "export.read" in can),
        entry(MorePage.Exports, Icons.Default.FileDownload, "Izvozi za računovodstvo.", "export.read" in can),
        entry(MorePage.Billing, Icons.Default.CreditCard, "Paket, dodatki in plačnik.", "billing.read" in can),
        entry(MorePage.Update, Icons.Default.SystemUpdate, "Nova različica aplikacije dIR.", true),
        entry(MorePage.Settings, Icons.Default.Settings, "Račun, podjetje, naprava in tiskanje.", true),
        entry(MorePage.Help, Icons.AutoMirrored.Filled.Help, "Navodila in podpora.", true),
    )
}
