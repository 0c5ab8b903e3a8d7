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

/** Pages draw on a bitmap canvas and the document writes a bare PDF, so the Standalone PDF jobs run. */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ReflectionHelpers.ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))),
        ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo::class.java, info),
    )

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun writeTo(out: OutputStream) = out.write("%PDF-1.4\n%%EOF\n".toByteArray())

    @Implementation
    fun close() = Unit
}
