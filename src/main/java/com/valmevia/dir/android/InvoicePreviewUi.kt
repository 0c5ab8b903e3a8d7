/*
 * Shows an invoice in a full-screen dialog, with its PDF pages rendered as a scrolling list of
 * images and action buttons chosen by the invoice's state. The caller owns all state and passes it
 * in: busy blocks dismissal and disables the buttons, a null file disables issuing and printing,
 * and an error shows a message with an optional reload. Drafts offer back and issue, while other
 * invoices offer print and done. PdfPages first opens the PDF once to count its pages, then
 * reopens it for each list item to render that page on the IO dispatcher. Both steps are keyed on
 * the file and its modification time, so rewriting the file re-renders the pages.
 */
package com.valmevia.dir.android

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless dialog: every button forwards to a caller callback, and the reload and retryStock
 * controls appear only when those callbacks are non-null.
 */
@Composable
fun InvoicePreviewDialog(
    invoice: Invoice,
    file: File?,
    busy: Boolean,
    error: String?,
    fiscalConfirm: Boolean,
    back: () -> Unit,
    issue: () -> Unit,
    close: () -> Unit,
    print: () -> Unit,
    reload: (() -> Unit)? = null,
    retryStock: (() -> Unit)? = null
) {
    // While busy, the back press and the dismiss request do nothing. An outside click never
    // dismisses, and the platform's default width is turned off so the dialog fills the screen.
    Dialog(
        onDismissRequest = { if (!busy) close() },
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Both Issue and Print need a file to show and no work in progress, so a failed or missing
        // PDF leaves them disabled.
        val issueEnabled = !busy && file != null
        Surface(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = if (invoice.isDraft) "Predogled · še ni izdano" else "Izdano · ${invoice.number}",
                    style = MaterialTheme.typography.titleLarge
                )
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Needs both an error message and a reload callback; an error alone only shows the
                // text.
                if (error != null && reload != null) {
                    OutlinedButton(reload, enabled = !busy) { Text("Ponovno naloži predogled") }
                }
                if (invoice.stockPostingState == "pending") {
                    Text(
                        "Zaloga čaka: ${invoice.stockPostingError}",
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // Retry is offered only for a pending stock posting on an invoice with no storno
                // that is not cancelled. If any check fails, only the pending message above is
                // shown.
                if (
                    invoice.stockPostingState == "pending" &&
                    !invoice.hasStorno &&
                    !invoice.isCancelled &&
                    retryStock != null
                ) {
                    OutlinedButton(retryStock, enabled = !busy) { Text("Ponovno poskusi zalogo") }
                }
                // Warns only for issued invoices whose fiscalState is outside the listed set and
                // whose eor is blank. For example, fiscalState "pending" with a blank eor shows
                // the warning, and "confirmed" never does.
                if (!invoice.isDraft && invoice.fiscalState !in setOf("", "confirmed", "not_required") && invoice.eor.isBlank()) {
                    Text(
                        "FURS: ${invoice.fiscalState}. Ponovitev potrjevanja je na izdanem dokumentu.",
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // The weight gives the page list all the leftover height. The Spacer keeps the
                // same space when there is no file, so the buttons stay at the bottom.
                if (file != null) PdfPages(file, Modifier.weight(1f)) else Spacer(
                    Modifier.weight(1f)
                )
                if (invoice.isDraft) {
                    Text(
                        "Končna potrditev dodeli številko. Preverite prejemnika, postavke, datume in IBAN.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(back, Modifier.weight(1f), enabled = !busy) {
                            Text("Nazaj")
                        }
                        Button(issue, Modifier.weight(1f), enabled = issueEnabled) {
                            // The longer label appears only when fiscalConfirm is set and docType
                            // is neither "quote" nor "pro_forma".
                            Text(if (fiscalConfirm && invoice.docType !in setOf("quote", "pro_forma")) "Izdaj / FURS" else "Izdaj")
                        }
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            print,
                            Modifier.weight(1f),
                            enabled = issueEnabled
                        ) { Text("Natisni") }
                        Button(close, Modifier.weight(1f), enabled = !busy) { Text("Končano") }
                    }
                }
            }
        }
    }
}

/**
 * If the PdfRenderer constructor throws, the descriptor is closed before rethrowing so it does not
 * leak. On success the returned renderer is used with use by both callers.
 */
private fun openRenderer(file: File): PdfRenderer {
    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    return runCatching { PdfRenderer(descriptor) }.getOrElse {
        descriptor.close()
        throw it
    }
}

@Composable
fun PdfPages(file: File, modifier: Modifier = Modifier) {
    // Keyed like the producers below, so a new or rewritten file clears an old message. The count
    // and each page all write here, and the last failure wins.
    var failure by remember(file, file.lastModified()) { mutableStateOf<String?>(null) }
    // Starts at 0, so the list holds no pages until the count arrives; a failure to open also
    // leaves 0 pages plus the message.
    val count by produceState(0, file, file.lastModified()) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                openRenderer(file).use { it.pageCount }
            }.getOrElse {
                failure = it.message
                0
            }
        }
    }
    LazyColumn(modifier) {
        failure?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        items(count) { pageIndex ->
            val bitmap by produceState<Bitmap?>(null, file, file.lastModified(), pageIndex) {
                value = withContext(Dispatchers.IO) {
                    runCatching {
                        // Each page opens its own renderer. Height is page.height * 1000 /
                        // page.width in Long, so the product cannot overflow Int before dividing.
                        // For example, a 612×792 page gives 1294 px.
                        openRenderer(file).use { renderer ->
                            renderer.openPage(pageIndex).use { page ->
                                // Render at a fixed width of 1000 px, keeping the page's aspect ratio
                                val pageBitmap = Bitmap.createBitmap(
                                    1000,
                                    (page.height * 1000L / page.width).toInt(),
                                    Bitmap.Config.ARGB_8888
                                )
                                // A new ARGB_8888 bitmap starts transparent, so without this fill
                                // any area the page leaves unpainted would show the surface behind
                                // it.
                                pageBitmap.eraseColor(Color.WHITE)
                                page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                pageBitmap
                            }
                        }
                    }.getOrElse {
                        // A page failure sets the shared message at the top of the list and leaves
                        // this item empty.
                        failure = it.message
                        null
                    }
                }
            }
            // The bitmap stays null until rendering finishes or if it fails, so the item draws
            // nothing meanwhile.
            bitmap?.let {
                Image(
                    it.asImageBitmap(),
                    "Stran ${pageIndex + 1}",
                    Modifier.fillMaxWidth().padding(bottom = 12.dp)
                )
            }
        }
    }
}
