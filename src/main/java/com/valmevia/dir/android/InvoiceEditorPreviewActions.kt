/*
 * Renders the row of save and preview buttons under the invoice editor. Both buttons are disabled
 * while state.loading is set. Saving always replaces valueState with the invoice that comes back.
 * Preview ends by storing the prepared file in previewFileState and raising issueConfirmState,
 * which the caller uses to show the issue confirmation.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import java.io.File

internal class InvoiceEditorPreviewActions(
    private val wideEditor: Boolean,
    private val vm: DirViewModel,
    private val valueState: MutableState<Invoice>,
    private val state: DirState,
    private val previewFocus: FocusManager,
    private val previewKeyboard: SoftwareKeyboardController?,
    private val previewFileState: MutableState<File?>,
    private val issueConfirmState: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // On a wide editor, a weighted spacer pushes the buttons right and they keep a
                    // fixed 180dp width. On a narrow editor, each button takes an equal weighted
                    // share of the row.
                    if (wideEditor) Spacer(Modifier.weight(1f))
                    // Storno documents get no save button. Any other type can be saved as a draft
                    // without previewing.
                    if (valueState.value.docType != "storno") OutlinedButton(onClick = { vm.saveInvoice(valueState.value) { valueState.value = it } }, modifier = if (wideEditor) Modifier.width(180.dp) else Modifier.weight(1f), enabled = !state.loading) { Text("Shrani") }
                    // Focus is cleared and the keyboard hidden before any work starts. A storno is
                    // prepared as it stands. Any other invoice is saved first, and the saved copy,
                    // written back to valueState, is what gets prepared. Outside Standalone mode,
                    // preview is disabled while the "Privzete nastavitve računa" module reports an
                    // error.
                    Button(onClick = {
                        previewFocus.clearFocus()
                        previewKeyboard?.hide()
                        if (valueState.value.docType == "storno") vm.prepareDocument(valueState.value) { previewFileState.value = it; issueConfirmState.value = true }
                        else vm.saveInvoice(valueState.value) { saved -> valueState.value = saved; vm.prepareDocument(saved) { previewFileState.value = it; issueConfirmState.value = true } }
                    }, modifier = if (wideEditor) Modifier.width(180.dp) else Modifier.weight(1f), enabled = !state.loading && (state.mode == OperatingMode.Standalone || !state.moduleErrors.containsKey("Privzete nastavitve računa"))) { Text("Predogled") }
                }
    }
}
