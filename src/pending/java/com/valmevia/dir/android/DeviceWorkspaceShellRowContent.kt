package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

// Workspace switcher, followed by the organisation switcher while a session exists.
internal class DeviceWorkspaceShellRowContent(
    private val state: DirState,
    private val vm: DirViewModel,
    private val companySwitchEnabled: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Spacing of 8 dp separates the switchers; with no session the row holds only the
        // workspace switcher.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Refresh stays enabled here whatever the session state, so a refresh can be asked for
            // before any organisation exists.
            WorkspaceSwitcher(
                workspace = state.workspace,
                onSelected = vm::selectWorkspace,
                refreshEnabled = true,
                onRefresh = vm::refresh,
            )
            // A null session skips the organisation switcher entirely rather than showing a
            // disabled one.
            state.session?.let { session ->
                OrganisationSwitcher(
                    session = session,
                    onSelected = vm::switchOrg,
                    menuEnabled = companySwitchEnabled,
                    compact = true,
                )
            }
        }
    }
}
