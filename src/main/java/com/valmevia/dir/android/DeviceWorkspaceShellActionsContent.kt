/*
 * Draws the device workspace shell's action buttons from DirState: an optional screenshot button
 * that hands off to sendScreenshot, and an update button that sets the page state to Update.
 */
package com.valmevia.dir.android

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class DeviceWorkspaceShellActionsContent(
    private val state: DirState,
    private val context: Context,
    private val screenshotScope: CoroutineScope,
    private val page: MutableState<WorkspacePage>,
    private val vm: DirViewModel,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The screenshot button is shown only with screenshots enabled and an active session.
        if (state.supportScreenshotsEnabled && state.session != null) {
            // Disabled while supportScreenshotSending is set, so a new send cannot start while one
            // is in progress.
            IconButton(
                onClick = {
                    sendScreenshot(context, screenshotScope, state, vm, page)
                },
                enabled = !state.supportScreenshotSending,
                content = screenshotIcon,
            )
        }
        // Always shown; writing page.value switches the workspace to the update page.
        IconButton(
            onClick = { page.value = WorkspacePage.Update },
            content = updateIcon,
        )
    }
}
