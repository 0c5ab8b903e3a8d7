package com.valmevia.dir.android

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeviceWorkspaceShellMenuContent(
    private val page: MutableState<WorkspacePage>,
) {
    @Composable
    operator fun invoke() {
        // On the update page this button leads back to the operation page.
        if (page.value == WorkspacePage.Update) {
            // Any other page shows no button, leaving the menu slot empty.
            IconButton(onClick = { page.value = WorkspacePage.Operation }, content = updateMenuIcon)
        }
    }
}
