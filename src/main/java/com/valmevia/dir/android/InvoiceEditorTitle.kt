/*
 * Wraps TopAppBarTitle so the top bar can build it in its navigation slot, passing the invoice
 * currently in valueState along with the editor state and leave-confirm flag.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InvoiceEditorTitle(
    private val valueState: MutableState<Invoice>,
    private val state: DirState,
    private val linkedInitial: Invoice,
    private val writable: Boolean,
    private val leaveConfirmState: MutableState<Boolean>,
    private val vm: DirViewModel
) {
    @Composable
    fun Content() {
        TopAppBarTitle(valueState.value, state, linkedInitial, writable, leaveConfirmState, vm)
    }
}
