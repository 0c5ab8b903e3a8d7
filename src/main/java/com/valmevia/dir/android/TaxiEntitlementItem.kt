/*
 * Wraps one workspace entitlement as a lazy list item that renders the taxi entitlement card.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TaxiEntitlementItem(
    private val entitlement: WorkspaceEntitlement,
) {
    @Composable
    fun LazyItemScope.Content() { WorkspaceEntitlementCard(DeviceWorkspace.Taxi, entitlement) }
}
