/*
 * Draws the invoice editor's action bar: invoke() reads the invoice from the shared MutableState
 * and lays out save and issue buttons in an elevated row. Saving calls vm.saveInvoice, and its
 * callback writes the returned invoice back into invoiceState so later clicks work on it. Issuing
 * chains saving into vm.prepareDocument, which fills previewFile and then sets issueConfirm.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

// Bottom bar of the invoice editor, shown only for writable drafts.
private class InvoiceEditorContent(
    private val writable: Boolean,
    private val invoiceState: MutableState<Invoice>,
    private val wideEditor: Boolean,
    private val vm: DirViewModel,
    private val dirState: DirState,
    private val previewFile: MutableState<File?>,
    private val issueConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The invoice is read once here for the visibility check, while the click handlers read
        // invoiceState.value again so they act on its value at click time.
        val invoice = invoiceState.value
        if (invoice.isDraft && writable) {
            // imePadding and navigationBarsPadding keep the bar above the on-screen keyboard and
            // the system navigation bar.
            Surface(
                modifier = Modifier.imePadding().navigationBarsPadding(),
                shadowElevation = 8.dp,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // On wide editors the weighted spacer takes the free width and the buttons
                    // keep 180 dp each, so they sit at the end; otherwise each button gets weight
                    // 1f and they split the row evenly.
                    if (wideEditor) Spacer(Modifier.weight(1f))
                    // A "storno" document gets no save button, only the issue button.
                    if (invoiceState.value.docType != "storno") {
                        val saveInvoice: () -> Unit =
                            {
                                vm.saveInvoice(invoiceState.value) { saved -> invoiceState.value = saved }
                            }
                        OutlinedButton(
                            onClick = saveInvoice,
                            modifier = if (wideEditor) Modifier.width(180.dp) else Modifier.weight(1f),
                            enabled = !dirState.loading,
                        ) { Text("Potrdi in shrani") }
                    }
                    // Issuing is disabled while loading; outside Standalone mode it is also
                    // disabled while moduleErrors contains "Privzete nastavitve računa".
                    Button(
                        onClick = {
                            // A storno is issued as is; anything else is saved first and then prepared.
                            if (invoiceState.value.docType == "storno") {
                                vm.prepareDocument(invoiceState.value) { file ->
                                    previewFile.value = file
                                    // previewFile is set before issueConfirm, so whatever reacts
                                    // to the confirm flag already has the file.
                                    issueConfirm.value = true
                                }
                            } else {
                                vm.saveInvoice(invoiceState.value) { saved ->
                                    invoiceState.value = saved
                                    // The invoice returned by the save is prepared, not the one
                                    // read before saving.
                                    vm.prepareDocument(saved) { file ->
                                        previewFile.value = file
                                        issueConfirm.value = true
                                    }
                                }
                            }
                        },
                        modifier = if (wideEditor) Modifier.width(180.dp) else Modifier.weight(1f),
                        enabled = !dirState.loading &&
                            (dirState.mode == OperatingMode.Standalone || "Privzete nastavitve računa" !in dirState.moduleErrors),
                    ) {
                        Text("Izdaj račun")
                    }
                }
            }
        }
    }
}
