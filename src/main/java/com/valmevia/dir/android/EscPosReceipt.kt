/*
 * Builds the byte stream for a receipt printer from an invoice and the seller's settings. It does
 * this in one pass that appends printer commands and text lines to a single ByteArrayOutputStream.
 * invoice lays out the header, parties, item lines, totals, payment status, fiscal codes, notes
 * and an optional QR link in a fixed order, then ends with a cut command. Every printed string
 * goes through ascii, so each character becomes exactly one byte. Bold and centering stay on until
 * switched off, so the code resets them wherever later lines need plain text.
 */
package com.valmevia.dir.android

import java.io.ByteArrayOutputStream
import java.util.Locale

object EscPosReceipt {
    private const val ESC = 0x1B
    private const val GS = 0x1D

    /**
     * Returns the complete receipt. Paper "58" gives a 32-column line and any other value gives
     * 48, and that width drives every separator, wrap and two-column row.
     */
    fun invoice(invoice: Invoice, seller: InvoiceSettings, paper: String, downloadUrl: String?): ByteArray {
        val width = if (paper == "58") 32 else 48
        val output = ByteArrayOutputStream()
        command(output, ESC, 0x40)
        centered(output, true)
        bold(output, true)
        // A blank seller name falls back to the fixed label.
        text(output, seller.sellerName.ifBlank { "dIR" })
        bold(output, false)
        // Postal code and city are joined and trimmed so a missing part leaves no stray space, and
        // lines left blank are dropped; a blank address with postal "1000" and a blank city prints
        // only "1000".
        listOf(seller.sellerAddress, "${seller.sellerPostal} ${seller.sellerCity}".trim())
            .filter { it.isNotBlank() }
            .forEach { text(output, it) }
        // At most one identifier is printed, and the VAT ID takes precedence over the tax number.
        if (seller.sellerVatId.isNotBlank()) text(output, "ID za DDV: ${seller.sellerVatId}")
        else if (seller.sellerTaxNo.isNotBlank()) text(output, "Davcna st.: ${seller.sellerTaxNo}")
        centered(output, false)

        text(output, "-".repeat(width))
        bold(output, true)
        // Only an exact docType of "storno" switches the title.
        val docTitle = if (invoice.docType == "storno") "STORNO RACUNA" else "RACUN"
        text(output, "$docTitle ${invoice.number}")
        bold(output, false)
        // A positive id marks this document as reversing another; zero or less prints nothing.
        if (invoice.reversesInvoiceId > 0) text(output, "Stornira racun #${invoice.reversesInvoiceId}")
        text(output, "Datum izdaje: ${invoice.issueDate}")
        // The period is shown only when both ends are set; otherwise a single service date is
        // shown if present.
        if (invoice.serviceFrom.isNotBlank() && invoice.serviceTo.isNotBlank()) {
            text(output, "Obdobje: ${invoice.serviceFrom} - ${invoice.serviceTo}")
        } else if (invoice.serviceDate.isNotBlank()) {
            text(output, "Datum storitve: ${invoice.serviceDate}")
        }
        if (invoice.dueDate.isNotBlank()) text(output, "Zapadlost: ${invoice.dueDate}")
        text(output, "Kupec: ${invoice.recipientName}")
        listOf(invoice.recipientAddress, "${invoice.recipientPostal} ${invoice.recipientCity}".trim())
            .filter { it.isNotBlank() }
            .forEach { text(output, it) }
        if (invoice.recipientVatId.isNotBlank()) text(output, "ID za DDV: ${invoice.recipientVatId}")
        else if (invoice.recipientTaxNo.isNotBlank()) text(output, "Davcna st.: ${invoice.recipientTaxNo}")

        text(output, "-".repeat(width))
        invoice.lines.forEach { line ->
            wrap(line.description, width).forEach { text(output, it) }
            // Prefers the three-decimal mills value, so 12345 mills prints "12.345 EUR", with
            // Locale.ROOT keeping a point as separator; without mills it falls back to eur of the
            // cents value.
            val unit = line.unitMills?.let { String.format(Locale.ROOT, "%.3f EUR", it / 1000.0) }
                ?: eur(line.unitCents)
            text(output, twoColumns("${line.quantity} ${line.unit} x $unit", eur(line.grossCents), width))
            // Basis points divided by 100 give a percent, so 1500 prints 15.0%.
            if (line.discountBps > 0) text(output, "  Popust: ${line.discountBps / 100.0}%")
            // Per-line VAT is printed only for VAT-registered sellers.
            if (seller.sellerVatRegistered) {
                text(output, "  DDV: ${line.vatBps / 100.0}% (${eur(line.vatCents)})")
            }
        }
        text(output, "-".repeat(width))
        text(output, twoColumns("Osnova", eur(invoice.netCents), width))
        text(output, twoColumns("DDV", eur(invoice.vatCents), width))
        bold(output, true)
        // The total and payments go through displayMoney with the invoice, while net and VAT use
        // eur.
        text(output, twoColumns("SKUPAJ", displayMoney(invoice, invoice.grossCents), width))
        bold(output, false)
        invoice.payments.forEach {
            text(output, "Placano ${it.paidOn} ${it.method}")
            text(output, displayMoney(invoice, it.amountCents))
        }
        // Cancelled or storno states win over paid, and only an invoice in neither state prints
        // the open amount in bold.
        if (invoice.isCancelled || invoice.isStorno || invoice.hasStorno) {
            text(output, "STORNO - brez zahteve za placilo")
        } else if (invoice.isPaid) {
            text(output, "PLACANO")
        } else {
            bold(output, true)
            text(output, twoColumns("ODPRTO", displayMoney(invoice, invoice.openCents), width))
            bold(output, false)
        }

        if (invoice.eor.isNotBlank()) text(output, "EOR: ${invoice.eor}")
        if (invoice.zoi.isNotBlank()) wrap("ZOI: ${invoice.zoi}", width).forEach { text(output, it) }
        if (invoice.premiseId.isNotBlank() || invoice.deviceId.isNotBlank()) {
            // trimEnd drops the slash when deviceId is blank, so "P1" prints instead of "P1/"; a
            // blank premiseId still leaves the leading slash.
            text(output, "Blagajna: ${invoice.premiseId}/${invoice.deviceId}".trimEnd('/'))
        }
        if (invoice.paymentMethod.isNotBlank()) text(output, "Placilo: ${invoice.paymentMethod}")
        if (seller.sellerIban.isNotBlank()) text(output, "TRR: ${seller.sellerIban}")
        // The exemption note is printed only for sellers not registered for VAT.
        if (!seller.sellerVatRegistered && seller.sellerVatExemptNote.isNotBlank()) {
            wrap(seller.sellerVatExemptNote, width).forEach { text(output, it) }
        }
        if (invoice.note.isNotBlank()) wrap(invoice.note, width).forEach { text(output, it) }
        if (seller.invoiceFooterNote.isNotBlank()) {
            wrap(seller.invoiceFooterNote, width).forEach { text(output, it) }
        }
        // Centering stays on from here to the end, and the wrapped URL follows the QR code so the
        // link can also be typed.
        if (!downloadUrl.isNullOrBlank()) {
            centered(output, true)
            text(output)
            text(output, "PDF racuna:")
            qr(output, downloadUrl)
            wrap(downloadUrl, width).forEach { text(output, it) }
        }
        centered(output, true)
        text(output)
        text(output, "Hvala za obisk.")
        text(output)
        text(output)
        text(output)
        command(output, GS, 0x56, 0x41, 0x00) // feed + cut
        return output.toByteArray()
    }

    /**
     * toByte keeps the low 8 bits, so values up to 0xFF are written unchanged.
     */
    private fun command(output: ByteArrayOutputStream, vararg bytes: Int) {
        output.write(bytes.map { it.toByte() }.toByteArray())
    }

    private fun text(output: ByteArrayOutputStream, value: String = "") {
        // ascii has already replaced every character outside printable ASCII except newline, so
        // US_ASCII maps one character to one byte.
        output.write((ascii(value) + "\n").toByteArray(Charsets.US_ASCII))
    }

    private fun centered(output: ByteArrayOutputStream, enabled: Boolean) {
        command(output, ESC, 0x61, if (enabled) 1 else 0)
    }

    private fun bold(output: ByteArrayOutputStream, enabled: Boolean) {
        command(output, ESC, 0x45, if (enabled) 1 else 0)
    }

    // Prints the value as a QR code (GS ( k); values over 2950 bytes are skipped.
    private fun qr(output: ByteArrayOutputStream, value: String) {
        // The limit counts UTF-8 bytes, so a multi-byte character counts more than once.
        val data = value.toByteArray(Charsets.UTF_8)
        if (data.size > 2950) return
        qrWrite(output, GS, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)
        qrWrite(output, GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06)
        qrWrite(output, GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31)
        // The length field covers the data plus the three bytes that follow it in the command,
        // written low byte first: 100 bytes gives 103 as 103, 0, and 2950 gives 2953 as 137, 11.
        val length = data.size + 3
        qrWrite(output, GS, 0x28, 0x6B, length and 0xff, length shr 8, 0x31, 0x50, 0x30)
        output.write(data)
        qrWrite(output, GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)
    }

    private fun qrWrite(output: ByteArrayOutputStream, vararg bytes: Int) {
        output.write(bytes.map { it.toByte() }.toByteArray())
    }

    /**
     * Places right at the end of a width-column line. With width 32 and a 9-character right part,
     * left is cut to 22 characters and padded to 23 before it, and left always keeps at least one
     * character.
     */
    private fun twoColumns(left: String, right: String, width: Int): String {
        // Lengths are taken after ascii because "€" grows to three characters.
        val l = ascii(left)
        val r = ascii(right)
        return l.take(maxOf(1, width - r.length - 1)).padEnd(width - r.length) + r
    }

    // Word-wraps the text to the given width, splitting words longer than a line.
    private fun wrap(value: String, width: Int): List<String> {
        // Splitting on whitespace also removes newlines and collapses runs of spaces.
        val words = ascii(value).trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // Empty or all-whitespace input still yields one blank line for the caller to print.
        if (words.isEmpty()) return listOf("")
        val lines = ArrayList<String>()
        var current = ""
        words.forEach { word ->
            var rest = word
            while (rest.isNotEmpty()) {
                // A separating space is counted only when the line already has content.
                val available = width - current.length - if (current.isBlank()) 0 else 1
                // When nothing fits, or a word short enough for a whole line does not fit the
                // space left, the current line is flushed and the same rest is retried on
                // an empty line; width must be at least 1 or this never ends.
                if (available <= 0 || (current.isNotBlank() && rest.length > available && rest.length <= width)) {
                    lines.add(current); current = ""; continue
                }
                // A word longer than a full line fills the space left and continues on the next
                // line: with width 10, "abc defghijklmno" gives "abc defghi" then "jklmno".
                val chunk = rest.take(available)
                current = if (current.isBlank()) chunk else "$current $chunk"
                rest = rest.drop(chunk.length)
                if (rest.isNotEmpty()) {
                    lines.add(current); current = ""
                }
            }
        }
        // The last partial line is added here, since the loop only emits lines that are full or
        // flushed.
        if (current.isNotBlank()) lines.add(current)
        return lines
    }

    /**
     * Folds č, š, ž, ć, đ and "€" to ASCII, then turns any other character outside 0x20..0x7E,
     * except newline, into '?'; "Čaj 5€" becomes "Caj 5EUR".
     */
    private fun ascii(value: String): String = value
        .replace('č', 'c').replace('Č', 'C')
        .replace('š', 's').replace('Š', 'S')
        .replace('ž', 'z').replace('Ž', 'Z')
        .replace('ć', 'c').replace('Ć', 'C')
        .replace('đ', 'd').replace('Đ', 'D')
        .replace("€", "EUR")
        .map { ch -> if (ch.code in 0x20..0x7E || ch == '\n') ch else '?' }
        .joinToString("")
}
