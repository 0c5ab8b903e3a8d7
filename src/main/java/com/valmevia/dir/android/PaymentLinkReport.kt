/*
 * Turns an XML export rooted at Prenos into flat payment rows, and writes those rows out as
 * semicolon CSV or as a small XML document. parse emits one PaymentLinkRow per Placilo and copies
 * the number, date and partner of its enclosing Dokument onto each row. csv and xml keep the
 * list's order. No mutable state is shared between calls.
 */
package com.valmevia.dir.android

import java.io.StringReader
import java.math.BigDecimal
import java.math.RoundingMode
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

object PaymentLinkReport {
    /**
     * One entry for each writer below, with its file extension and MIME type.
     */
    val formats = listOf(
        ExportFormat(
            "payment-links-csv", "Povezave računov in plačil (CSV)", "csv", "text/csv",
            "Vsako evidentirano plačilo z izvorno številko računa, datumom, stranko in zneskom. Obdobje velja za račune, ne za datum plačila.",
            "Plačila"
        ),
        ExportFormat(
            "payment-links-xml", "Povezave računov in plačil (XML)", "xml", "application/xml",
            "Splošni dIR XML za integracije. To ni Vasco uvoz ali bančni izpisek; ne vsebuje bančnih identifikatorjev, ki jih portal ne izvozi.",
            "Plačila"
        ),
    )

    fun parse(source: String): List<PaymentLinkRow> {
        // First direct child element with the given tag name.
        fun childElement(element: Element, name: String): Element? =
            (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>().firstOrNull { it.tagName == name }
        fun childText(element: Element, name: String): String = childElement(element, name)?.textContent ?: ""

        // Oversized input and any DOCTYPE or ENTITY declaration are rejected before parsing, and
        // the entity resolver below throws, so no entity is declared and no external resource is
        // loaded.
        require(source.length <= 32_000_000) { "Neveljaven XML izvoza." }
        require(!Regex("<!\\s*(DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE).containsMatchIn(source)) { "Neveljaven XML izvoza." }
        val factory = DocumentBuilderFactory.newInstance(); factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        builder.setEntityResolver { _, _ -> throw IllegalArgumentException("Zunanji XML viri niso dovoljeni.") }
        val root = builder.parse(InputSource(StringReader(source))).documentElement
        require(root.tagName == "Prenos") { "Portal ni vrnil podprtega izvoza plačil." }
        // getElementsByTagName matches every descendant, not only direct children, and Dokument
        // elements lacking a direct Stevilka_dokumenta child are dropped.
        val documents = root.getElementsByTagName("Dokument")
        return (0 until documents.length).mapNotNull { element ->
            (documents.item(element) as Element).takeIf { childElement(it, "Stevilka_dokumenta") != null }?.let { document ->
                val rows = mutableListOf<PaymentLinkRow>(); val payments = childElement(document, "Placila")?.getElementsByTagName("Placilo") ?: return@let rows
                // A document with no Placila child gives no rows, and a missing currency stays
                // empty.
                val currency = childElement(document, "Knjizba")?.let { childText(it, "Sifra_valute") }.orEmpty()
                for (item in 0 until payments.length) {
                    val payment = payments.item(item) as Element
                    // Amount must have at most two decimals: 12.5 becomes 12.50, while 12.345
                    // throws ArithmeticException and empty text throws NumberFormatException,
                    // either of which ends the whole parse.
                    rows.add(
                        PaymentLinkRow(
                            childText(document, "Stevilka_dokumenta"), childText(document, "Datum_dokumenta"),
                            childElement(document, "Partner")?.let { childText(it, "Naziv1") }.orEmpty(),
                            childText(payment, "Datum"),
                            BigDecimal(childText(payment, "Znesek")).setScale(2, RoundingMode.UNNECESSARY).toPlainString(),
                            childText(payment, "Nacin_placila"), currency
                        )
                    )
                }
                rows
            }
        }.flatten()
    }

    // Quotes a CSV cell and prefixes text cells that a spreadsheet could read as a formula.
    private fun csvCell(value: String, numeric: Boolean = false): String {
        // The guard checks the first non-whitespace character but prefixes the untrimmed value, so
        // " =SUM(A1)" becomes "' =SUM(A1)", and numeric cells are never prefixed.
        val guard = if (!numeric && value.trimStart().firstOrNull() in listOf('=', '+', '-', '@', '\t', '\r')) "'" + value else value
        return "\"" + guard.replace("\"", "\"\"") + "\""
    }

    fun csv(rows: List<PaymentLinkRow>): String {
        val header = listOf("Racun", "Datum izdaje", "Stranka", "Datum placila", "Znesek", "Nacin", "Valuta ISO numeric")
        // Output starts with a byte order mark, uses semicolon separators and puts CRLF after
        // every line including the last. Only the fifth column, when it parses as a number, skips
        // the formula guard, so an amount of -5.00 gets no quote.
        return "\uFEFF" + (listOf(header) + rows.map { listOf(it.invoice, it.issued, it.customer, it.paidOn, it.amount, it.method, it.currencyNumeric) })
            .joinToString("\r\n", postfix = "\r\n") { row -> row.mapIndexed { index, value -> csvCell(value, index == 4 && value.toBigDecimalOrNull() != null) }.joinToString(";") }
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * again.
     */
    private fun xml(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
    fun xml(rows: List<PaymentLinkRow>): String = buildString {
        appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        appendLine("<dirPaymentLinks version=\"1\">")
        for (row in rows) {
            appendLine("  <payment>")
            // Each payment lists its seven fields in this fixed order, and an empty list still
            // yields the root element.
            for ((tag, value) in mapOf("invoiceNumber" to row.invoice, "invoiceIssueDate" to row.issued, "customer" to row.customer, "paidOn" to row.paidOn, "amount" to row.amount, "method" to row.method, "currencyNumeric" to row.currencyNumeric)) appendLine("    <$tag>${xml(value)}</$tag>")
            appendLine("  </payment>")
        }
        appendLine("</dirPaymentLinks>")
    }
}
