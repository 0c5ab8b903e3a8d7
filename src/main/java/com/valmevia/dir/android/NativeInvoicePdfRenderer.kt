/*
 * Renders an invoice into a multi-page PDF under the app cache and returns that file. `render`
 * moves one vertical cursor `y` down the page. It calls `drawHeader`, `drawRecipient` and
 * `drawTableHeader` in turn, and each returns the next `y`; item rows, totals, payments, status
 * and notes follow. When `y` passes a fixed threshold, the current page gets its footer and is
 * finished, and a new page starts with the header redrawn. The `PdfDocument` is closed in
 * `finally` even when drawing or writing throws.
 */
package com.valmevia.dir.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

object NativeInvoicePdfRenderer {
    /**
     * Page size in PDF units; the ratio 1754/1240 ≈ 1.414 keeps the A4 proportion used by the
     * print job.
     */
    private const val PAGE_WIDTH = 1240
    private const val PAGE_HEIGHT = 1754
    /**
     * Left and right margins: every ruled line spans `LEFT`..`RIGHT`, and left-column text starts
     * at `LEFT`.
     */
    private const val LEFT = 75f
    private const val RIGHT = 1165f

    fun render(context: Context, invoice: Invoice, seller: InvoiceSettings): File {
        val directory = File(context.cacheDir, "documents").apply { mkdirs() }
        // Falls back to a draft name with the id when there is no number, then turns every
        // character outside the allowed set into "-", e.g. "R/15 1" becomes "R-15-1"; the same
        // number overwrites the earlier file.
        val fileName = (invoice.number.takeIf { it.isNotBlank() } ?: "osnutek-${invoice.id}")
            .replace(Regex("[^A-Za-z0-9._-]"), "-")
        val file = File(directory, "$fileName.pdf")
        val document = PdfDocument()
        try {
            var pageNumber = 1
            var page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
            var canvas = page.canvas
            var y = drawHeader(canvas, invoice, seller)
            y = drawRecipient(canvas, invoice, y)
            y = drawTableHeader(canvas, y)

            for (line in invoice.lines) {
                val descriptionLines = wrap(line.description, 48)
                // One description line gives max(58, 1*28+18) = 58; three lines give 3*28+18 =
                // 102, so tall rows grow with the wrap.
                val rowHeight = maxOf(58f, descriptionLines.size * 28f + 18f)
                // Breaks before a row that would cross 1420; the new page repeats the header and
                // table header but not the recipient block.
                if (y + rowHeight > 1420f) {
                    drawFooter(canvas, pageNumber)
                    document.finishPage(page)
                    pageNumber += 1
                    page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
                    canvas = page.canvas
                    // `drawHeader` always returns 225, so the table header sits at 225 and rows
                    // start at 250.
                    y = drawTableHeader(canvas, drawHeader(canvas, invoice, seller))
                }
                descriptionLines.forEachIndexed { index, item ->
                    text(canvas, item, LEFT, y + 28f + index * 27f, 20f)
                }
                text(canvas, "${line.quantity} ${line.unit}", 730f, y + 28f, 19f)
                // A mills price shows three decimals, e.g. 12345 mills becomes "12.345 €"; without
                // mills the cent price is used.
                val unitDisplay = line.unitMills?.let { String.format(Locale.ROOT, "%.3f €", it / 1000.0) }
                    ?: eur(line.unitCents)
                text(canvas, unitDisplay, 835f, y + 28f, 19f)
                text(canvas, eur(line.grossCents), 1030f, y + 28f, 19f, bold = true)
                y += rowHeight
                line(canvas, y)
            }

            // The totals block needs 131 units (45+38+48) plus payments; past 1250 it moves to a
            // new page that has only the header.
            if (y > 1250f) {
                drawFooter(canvas, pageNumber)
                document.finishPage(page)
                pageNumber += 1
                page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
                canvas = page.canvas
                y = drawHeader(canvas, invoice, seller)
            }
            y += 45f
            text(canvas, "Osnova", 780f, y, 22f)
            text(canvas, eur(invoice.netCents), 1030f, y, 22f)
            y += 38f
            text(canvas, "DDV", 780f, y, 22f)
            text(canvas, eur(invoice.vatCents), 1030f, y, 22f)
            y += 48f
            text(canvas, "SKUPAJ", 760f, y, 27f, color = primary(), bold = true)
            text(canvas, displayMoney(invoice, invoice.grossCents), 1010f, y, 27f, color = primary(), bold = true)

            y += 45f
            invoice.payments.forEach { payment ->
                if (y > 1510f) {
                    drawFooter(canvas, pageNumber)
                    document.finishPage(page)
                    pageNumber += 1
                    page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
                    canvas = page.canvas
                    y = drawHeader(canvas, invoice, seller)
                }
                text(
                    canvas,
                    "Plačano ${payment.paidOn} · ${payment.method} · ${displayMoney(invoice, payment.amountCents)}",
                    LEFT,
                    y,
                    20f,
                )
                y += 30f
            }

            when {
                // Cancellation or storno wins over the paid check, so a reversed invoice never
                // shows "PLAČANO" or an open amount.
                invoice.isCancelled || invoice.isStorno || invoice.hasStorno -> {
                    text(canvas, "STORNO — brez zahteve za plačilo", LEFT, y, 22f, bold = true)
                    y += 34f
                }
                // Needs a positive total, so a zero-total invoice falls through to the open-amount
                // branch.
                invoice.paidCents >= invoice.grossCents && invoice.grossCents > 0L -> {
                    text(canvas, "PLAČANO", LEFT, y, 22f, bold = true)
                    y += 34f
                }
                else -> {
                    text(canvas, "Odprto: ${displayMoney(invoice, invoice.openCents)}", LEFT, y, 22f, bold = true)
                    y += 34f
                    // The bank account is printed only for invoices that still have an open
                    // amount.
                    if (!seller.sellerIban.isNullOrBlank()) {
                        text(canvas, "TRR: ${seller.sellerIban}", LEFT, y, 21f, bold = true)
                        y += 34f
                    }
                }
            }

            // `wrap` returns one empty row for a blank note, so even then `y` advances 25.
            if (!seller.sellerVatRegistered) {
                wrap(seller.sellerVatExemptNote, 92).forEach { row ->
                    if (y > 1510f) {
                        drawFooter(canvas, pageNumber)
                        document.finishPage(page)
                        pageNumber += 1
                        page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
                        canvas = page.canvas
                        y = drawHeader(canvas, invoice, seller)
                    }
                    text(canvas, row, LEFT, y, 18f)
                    y += 25f
                }
            }

            if (!invoice.note.isNullOrBlank()) {
                val noteLines = wrap(invoice.note, 92)
                y += 15f
                noteLines.forEach { row ->
                    if (y > 1510f) {
                        drawFooter(canvas, pageNumber)
                        document.finishPage(page)
                        pageNumber += 1
                        page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
                        canvas = page.canvas
                        y = drawHeader(canvas, invoice, seller)
                    }
                    text(canvas, row, LEFT, y, 18f)
                    y += 25f
                }
            }
            if (!invoice.eor.isNullOrBlank()) {
                // Drawn 15 below the cursor without moving it, because nothing is drawn after it
                // but the footer.
                text(canvas, "EOR: ${invoice.eor}", LEFT, y + 15f, 15f)
            }
            drawFooter(canvas, pageNumber)
            document.finishPage(page)
            // Written only after every page is finished; an exception here still reaches
            // `finally`.
            FileOutputStream(file).use { document.writeTo(it) }
        } finally {
            document.close()
        }
        return file
    }

    /**
     * Draws the same header on every page at fixed positions: an unknown `docType` is labelled
     * "RAČUN", and a blank number shows "OSNUTEK". It always returns 225, whether or not the
     * reversal line at 177 is drawn.
     */
    private fun drawHeader(canvas: Canvas, invoice: Invoice, seller: InvoiceSettings): Float {
        val typeLabel = when (invoice.docType) {
            "storno" -> "STORNO RAČUNA"
            "credit_note" -> "DOBROPIS"
            "pro_forma" -> "PREDRAČUN"
            "quote" -> "PONUDBA"
            else -> "RAČUN"
        }
        text(canvas, "dIR", LEFT, 105f, 44f, color = primary(), bold = true)
        text(canvas, "$typeLabel ${invoice.number.takeIf { it.isNotBlank() } ?: "OSNUTEK"}", LEFT, 145f, 27f, bold = true)
        if (invoice.reversesInvoiceId > 0L) {
            val noteRef = if (invoice.isCreditNote) "Dobropis k računu" else "Stornira račun"
            text(canvas, "$noteRef #${invoice.reversesInvoiceId}", LEFT, 177f, 17f)
        }
        text(canvas, seller.sellerName, 720f, 92f, 23f, bold = true)
        text(canvas, seller.sellerAddress, 720f, 122f, 18f)
        // Trim drops the stray space when postal code or city is empty.
        text(canvas, "${seller.sellerPostal} ${seller.sellerCity}".trim(), 720f, 148f, 18f)
        if (!seller.sellerTaxNo.isNullOrBlank()) text(canvas, "Davčna: ${seller.sellerTaxNo}", 720f, 174f, 18f)
        return 225f
    }

    /**
     * The left column moves 36+31+27 = 94 and then 62 more, so the rule sits at start+156 and the
     * result is start+198; from 225 that is a rule at 381 and a return of 423. The right column,
     * with dates, runs independently from start+28 in steps of 30.
     */
    private fun drawRecipient(canvas: Canvas, invoice: Invoice, start: Float): Float {
        var y = start
        text(canvas, "PREJEMNIK", LEFT, y, 17f, color = Color.GRAY, bold = true)
        y += 36f
        text(canvas, invoice.recipientName, LEFT, y, 24f, bold = true)
        y += 31f
        text(canvas, invoice.recipientAddress, LEFT, y, 19f)
        y += 27f
        text(canvas, "${invoice.recipientPostal} ${invoice.recipientCity}".trim(), LEFT, y, 19f)

        var rightY = start + 28f
        text(canvas, "Datum izdaje: ${invoice.issueDate}", 740f, rightY, 18f)
        rightY += 30f
        val serviceValue = when {
            // A service period needs both ends; otherwise the service date is used, falling back
            // to the issue date when it is blank.
            !invoice.serviceFrom.isNullOrBlank() && !invoice.serviceTo.isNullOrBlank() ->
                "${invoice.serviceFrom} - ${invoice.serviceTo}"
            invoice.serviceDate.isNullOrBlank() ->
                invoice.issueDate
            else ->
                invoice.serviceDate
        }
        val serviceLabel = if (!invoice.serviceFrom.isNullOrBlank() && !invoice.serviceTo.isNullOrBlank()) {
            "Obdobje: $serviceValue"
        } else {
            "Datum storitve: $serviceValue"
        }
        text(canvas, serviceLabel, 740f, rightY, 18f)
        rightY += 30f
        text(canvas, "Zapadlost: ${invoice.dueDate}", 740f, rightY, 18f)
        y += 62f
        line(canvas, y)
        return y + 42f
    }

    /**
     * The column x values match those used for item rows in `render`; the result leaves 25 units
     * before the first row baseline.
     */
    private fun drawTableHeader(canvas: Canvas, y: Float): Float {
        text(canvas, "Opis", LEFT, y, 19f, color = primary(), bold = true)
        text(canvas, "Kol.", 730f, y, 19f, color = primary(), bold = true)
        text(canvas, "Cena", 835f, y, 19f, color = primary(), bold = true)
        text(canvas, "Skupaj", 1030f, y, 19f, color = primary(), bold = true)
        return y + 25f
    }

    private fun drawFooter(canvas: Canvas, page: Int) {
        // Fixed at 1680, below every page-break threshold, so rows and totals never overlap it.
        text(canvas, "Elektronsko izdelano v dIR · stran $page", LEFT, 1680f, 15f, color = Color.GRAY)
    }

    private fun text(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int = Color.rgb(22, 32, 43),
        bold: Boolean = false,
    ) {
        // `y` is the text baseline; a new `Paint` is built for each call, so style never leaks
        // between calls.
        canvas.drawText(value, x, y, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        })
    }

    private fun line(canvas: Canvas, y: Float) {
        canvas.drawLine(LEFT, y, RIGHT, y, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.LTGRAY
            strokeWidth = 1f
        })
    }

    // Greedy word wrap: a word longer than max still gets its own line.
    private fun wrap(value: String, max: Int): List<String> {
        // Returns one empty entry, never an empty list, so callers always draw at least one row.
        if (value.isBlank()) return listOf("")
        val result = mutableListOf<String>()
        var current = ""
        // Runs of whitespace are collapsed; for `wrap("aa bb cc", 5)`, "aa bb" has length 5 and
        // fits, "aa bb cc" has length 8 and does not, so the result is ["aa bb", "cc"].
        value.trim().split(Regex("\\s+")).forEach { part ->
            val candidate = if (current.isBlank()) part else "$current $part"
            if (candidate.length <= max || current.isBlank()) {
                current = candidate
            } else {
                result.add(current)
                current = part
            }
        }
        if (current.isNotBlank()) result.add(current)
        return result
    }

    /**
     * Accent colour for the logo, headings and totals.
     */
    private fun primary() = Color.rgb(76, 29, 149)
}
