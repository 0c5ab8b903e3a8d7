/*
 * Shows the icon that workspaceIcon picks for the state's current workspace, without a content
 * description.
 */
package com.valmevia.dir.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class WorkspaceIconContent(
    private val state: DirState,
) {
    @Composable
    operator fun invoke() {
        Icon(workspaceIcon(state.workspace), contentDescription = null)
    }
}
