/*
 * Defines the app's five tabs, each with a fixed display label, and maps every tab to a Material
 * icon. title() returns the label unchanged.
 */
package com.valmevia.dir.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.People
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Tab(val label: String) { Home("Pregled"), Invoices("Računi"), Partners("Stranke"), Catalogue("Cenik"), More("Več") }

internal fun Tab.title(): String = label

/**
 * The when has no else branch and is exhaustive over the enum, so a new tab will not compile until
 * it is given an icon here.
 */
internal fun Tab.icon(): ImageVector = when (this) {
    Tab.Home -> Icons.Default.Home
    Tab.Invoices -> Icons.AutoMirrored.Filled.ReceiptLong
    Tab.Partners -> Icons.Default.People
    Tab.Catalogue -> Icons.Default.Inventory2
    Tab.More -> Icons.Default.MoreHoriz
}
