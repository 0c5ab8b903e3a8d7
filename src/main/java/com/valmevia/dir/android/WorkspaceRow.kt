/*
 * Lays out the workspace switcher and the organisation switcher side by side in one compact row.
 * Selections and refresh requests go straight to the view model.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun WorkspaceRow(
    state: DirState,
    model: DirViewModel,
) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WorkspaceSwitcher(
            selected = state.workspace,
            select = model::selectWorkspace,
            compact = true,
            onRefresh = model::refresh,
        )
        // When session is null, no organisation switcher is drawn, so the row holds only the
        // workspace switcher.
        state.session?.let {
            OrganisationSwitcher(session = it, onSelect = { id -> model.switchOrg(id) }, compact = true)
        }
    }
}
