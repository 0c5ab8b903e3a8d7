/*
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which
 * Robolectric lacks: its renderer has no native PDF engine. It opens what PdfDocumentStandIn wrote
 * (or any PDF with page objects) and gives its pages at their sizes, blank. Active in every
 * Robolectric run of the project, the start included (robolectric.properties names it under shadows=).
 */
package com.valmevia.dir.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Reads the page objects of the file (each /Type /Page with its /MediaBox, A4 without one). */
@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    internal var pages: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        pages = PAGE.findAll(text).map { page ->
            page.groupValues[2].toFloatOrNull()?.toInt()?.let { it to page.groupValues[3].toFloat().toInt() } ?: (595 to 842)
        }.toList()
    }

    @Implementation
    fun getPageCount(): Int = pages.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in pages.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() = input.close()

    private companion object {
        val PAGE = Regex("/Type\\s*/Page(?![A-Za-z])([^>]*?/MediaBox\\s*\\[\\s*[\\d.]+\\s+[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+))?")
    }
}

/** A page of [PdfRendererStandIn]: its index and size; rendering leaves the bitmap as it is (blank). */
@Implements(PdfRenderer.Page::class)
class PdfRendererPageStandIn {
    private var index = 0
    private var size = 0 to 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        size = Shadow.extract<PdfRendererStandIn>(renderer).pages[index]
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = size.first

    @Implementation
    fun getHeight(): Int = size.second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) = Unit

    @Implementation
    fun close() = Unit
}
