/*
 * Shows the Guide workspace's entitlement card for one lazy list item; the given scope is not
 * used.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GuideEntitlementItem(private val entitlement: WorkspaceEntitlement) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        WorkspaceEntitlementCard(
            DeviceWorkspace.Guide,
            entitlement
        )
    }
}
