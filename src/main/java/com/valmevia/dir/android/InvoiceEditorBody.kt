/*
 * Shows the invoice editing body in a raised surface, only while the invoice is still a draft and
 * editing is allowed.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun InvoiceEditor(
    value: MutableState<Invoice>,
    wide: Boolean,
    writable: Boolean,
    vm: DirViewModel,
    state: DirState,
    previewFocus: FocusManager,
    previewKeyboard: SoftwareKeyboardController?,
    previewFile: MutableState<File?>,
    issueConfirm: MutableState<Boolean>
) {
    // Reading value.value here makes this recompose when the invoice is replaced, so the editor
    // disappears once the invoice stops being a draft.
    if (value.value.isDraft && writable) {
        // The padding keeps the surface above the soft keyboard and navigation bar.
        Surface(
            Modifier
                .imePadding()
                .navigationBarsPadding(),
            shadowElevation = 8.dp
        ) {
            // The same MutableState objects are passed on, so the caller sees changes the body
            // makes.
            InvoiceEditorPreviewActions(wide, vm, value, state, previewFocus, previewKeyboard, previewFile, issueConfirm).Content()
        }
    }
}
