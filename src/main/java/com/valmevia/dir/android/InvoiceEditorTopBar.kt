/*
 * Builds the invoice editor's top app bar. The title shows the invoice currently held in
 * valueState. The navigation slot hands the same state, initial invoice, writable flag and
 * leave-confirm flag to InvoiceEditorTitle. The actions slot can add a support screenshot button,
 * shown only when support screenshots are enabled and a session exists, and disabled while a send
 * is in progress.
 */
package com.valmevia.dir.android

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon as AppUiIcon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val ScreenshotIcon get() = Icons.Default.AddAPhoto

internal class InvoiceEditorTopBar(
    private val state: DirState,
    private val linkedInitial: Invoice,
    private val writable: Boolean,
    private val valueState: MutableState<Invoice>,
    private val leaveConfirmState: MutableState<Boolean>,
    private val vm: DirViewModel,
    private val context: Context,
    private val screenshotScope: CoroutineScope
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        TopAppBar(
            title = { InvoiceEditorHeading(valueState.value) },
            navigationIcon = { InvoiceEditorTitle(valueState, state, linkedInitial, writable, leaveConfirmState, vm).Content() },
            actions = {
                    if (state.supportScreenshotsEnabled && state.session != null) {
                        // The tap is ignored when the context is not an Activity, because capture
                        // is given an Activity. The work runs in a coroutine launched in
                        // screenshotScope.
                        IconButton(onClick = {
                            val act = context as? Activity ?: return@IconButton
                            screenshotScope.launch {
                                val screenshot = DebugScreenCapture.capture(act, "invoice")
                                // A null capture is reported as a failure. Otherwise the image is
                                // sent under the same "invoice" tag it was captured with.
                                if (screenshot == null) vm.supportScreenshotCaptureFailed() else vm.sendSupportScreenshot(screenshot, "invoice")
                            }
                        }, enabled = !state.supportScreenshotSending) {
                            AppUiIcon(ScreenshotIcon, null, modifier = Modifier.requiredSize(22.dp))
                        }
                    }
                }

        )
    }
}
