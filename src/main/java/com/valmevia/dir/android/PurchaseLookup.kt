/*
 * Both helpers read the lookup text as a purchase id and pass it to the workspace.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

internal suspend fun openPurchaseFromLookup(workspace: PurchaseWorkspace, lookup: MutableState<String>) {
    // "PUR-42" and "42" both give 42, and non-numeric text throws from toLong.
    workspace.open(lookup.value.removePrefix("PUR-").toLong())
}

internal suspend fun addCounterpartFromLookup(workspace: PurchaseWorkspace, lookup: MutableState<String>) {
    workspace.addCounterpart(lookup.value.removePrefix("PUR-").toLong())
}
