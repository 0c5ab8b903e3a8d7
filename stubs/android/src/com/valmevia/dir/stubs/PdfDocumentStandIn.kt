/*
 * Stand-in for the device's PDF writer (android.graphics.pdf.PdfDocument), which Robolectric lacks:
 * its PdfDocument has no native document. Active in every Robolectric run of the project, the start
 * included (robolectric.properties names it under shadows=).
 */
package com.valmevia.dir.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Pages draw on a bitmap canvas and the document writes a bare PDF, so the Standalone PDF jobs run:
 * one page object with its size for each finished page, which the PdfRenderer stand-in reads back.
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ReflectionHelpers.ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))),
        ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo::class.java, info),
    )

    @Implementation
    fun finishPage(page: PdfDocument.Page) { pages += page.info }

    @Implementation
    fun writeTo(out: OutputStream) = out.write(pages.mapIndexed { index, info ->
        "${index + 1} 0 obj\n<< /Type /Page /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] >>\nendobj\n"
    }.joinToString("", "%PDF-1.4\n", "%%EOF\n").toByteArray())

    @Implementation
    fun close() = Unit
}
