/*
 * Sends an already rendered invoice PDF to the Android print framework. The function checks the
 * file, gets the `PrintManager` and builds an adapter. The adapter's `onLayout` reports one
 * document with an unknown page count, and its `onWrite` copies the file bytes into the
 * destination the framework supplies. The job starts with A4 colour defaults; page selection is
 * ignored because the file is passed through unchanged.
 */
package com.valmevia.dir.android

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.File
import java.io.FileInputStream

fun printPdfDocument(context: Context, invoice: Invoice, file: File) {
    // Throws `IllegalArgumentException` if the file is missing or no longer than 4 bytes.
    require(file.isFile && file.length() > 4L) { "PDF za tisk ni pripravljen." }
    // A missing or wrong-typed service throws `IllegalStateException` through `error`.
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        ?: error("Sistemsko tiskanje v tej napravi ni na voljo.")
    val jobName = "dIR-${invoice.number.takeIf { it.isNotBlank() } ?: invoice.id}.pdf"
    val adapter = object : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback?,
            extras: Bundle?,
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback?.onLayoutCancelled()
            } else {
                // Passing `true` marks the layout as changed, so the framework goes on to call
                // `onWrite`.
                callback?.onLayoutFinished(
                    PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                        .build(),
                    true,
                )
            }
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor?,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback?,
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback?.onWriteCancelled()
                return
            }
            if (destination == null) {
                callback?.onWriteFailed("Tiskalna storitev ni vrnila cilja.")
                return
            }
            try {
                // Both `use` blocks close their streams; `AutoCloseOutputStream` also closes the
                // destination descriptor.
                FileInputStream(file).use { input ->
                    ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output ->
                        input.copyTo(output)
                    }
                }
                // Reports all pages, since the whole file is copied whatever range was requested.
                callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                callback?.onWriteFailed(e.message ?: "PDF ni bilo mogoče natisniti.")
            }
        }
    }
    // These attributes are only the starting values of the system print dialog.
    printManager.print(
        jobName,
        adapter,
        PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build(),
    )
}
