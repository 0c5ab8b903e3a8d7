/*
 * Renders the action panel for an invoice preview and switches between a draft layout and an
 * issued layout based on invoice.isDraft. The caller owns all the state: busy, message, file and
 * every callback arrive as parameters. This composable only decides which buttons appear and when
 * they are enabled. While busy is true every button is disabled. Actions that need the rendered
 * file also stay disabled until file is non-null: issuing a draft and printing an issued invoice.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
private fun InvoicePreviewContent(
    invoice: Invoice,
    busy: Boolean,
    message: String?,
    file: File?,
    fiscalConfirm: Boolean,
    issue: () -> Unit,
    back: () -> Unit,
    print: () -> Unit,
    email: (() -> Unit)?,
    close: () -> Unit,
) {
    Surface(shadowElevation = 8.dp) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A draft gets a title without a number. An issued invoice shows invoice.number in its
            // title.
            Text(
                if (invoice.isDraft) "Predogled · še ni izdano" else "Izdano · ${invoice.number}",
                style = MaterialTheme.typography.titleLarge,
            )
            if (invoice.isDraft) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Back depends only on busy, so the user can still leave a draft whose file
                    // has not been produced.
                    OutlinedButton(
                        onClick = back,
                        enabled = !busy,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    ) { Text("Nazaj") }
                    // A draft cannot be issued before its file exists. fiscalConfirm changes only
                    // the label, and the same issue callback runs either way.
                    Button(
                        onClick = issue,
                        enabled = !busy && file != null,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    ) { Text(if (fiscalConfirm) "Potrdi in izdaj" else "Izdaj račun") }
                }
                Text(
                    "Končna potrditev dodeli številko. Preverite prejemnika, postavke, datume in IBAN.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = print,
                        enabled = !busy && file != null,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    ) { Text("Natisni ali PDF") }
                    // Close, like Back, waits only on busy and not on the file.
                    Button(
                        onClick = close,
                        enabled = !busy,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    ) { Text("Zapri") }
                }
            }
            // The email button appears only for issued invoices with a non-null callback, so
            // passing null hides it rather than disabling it.
            if (!invoice.isDraft && email != null) {
                OutlinedButton(
                    onClick = email,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text("Pošlji prejemniku") }
            }
            // A null message adds no text line.
            message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
