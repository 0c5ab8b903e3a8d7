/*
 * The rules Poročila and Izvozi rest on: local report sorting, drill-down queries, the
 * payment-link parser and the PDF check of downloaded exports.
 */
package com.valmevia.dir.android

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks the rules under the report and export screens without any UI. It covers row ordering in
 * BusinessReportResult.sortedRows, how BusinessReportQuery.drill builds the next query, how
 * PaymentLinkReport.parse turns an XML transfer into rows, and the file check in DirApi.isPdfFile.
 * Each test builds its input inline and compares it with fixed results; Robolectric is needed only
 * because DirApi takes an application context.
 */
@RunWith(RobolectricTestRunner::class)
class ReportsExportsRulesTest {
    /**
     * Values are keyed by column key; currency defaults to EUR, so only rows given another
     * currency differ in it.
     */
    private fun row(partner: String, gross: String, currency: String = "EUR") =
        BusinessReportRow(mapOf("partner" to partner, "gross" to gross, "currency" to currency))

    @Test
    fun sortsMoneyAsNumbersWithinACurrencyAndTextWithoutCase() {
        // The column types "text" and "money" decide the comparison. As strings "1000" would sort
        // before "900", so the expected orders below show that money is compared as a number.
        val result = BusinessReportResult("documents", "Dokumenti",
            listOf(BusinessReportColumn("partner", "Stranka", "text"), BusinessReportColumn("gross", "Skupaj", "money")),
            listOf(row("b", "900"), row("A", "1000"), row("c", "50", "USD")), emptyList(), emptyList())
        // The second argument is the descending flag, so false sorts partners ascending.
        assertEquals(listOf("A", "b", "c"), result.sortedRows("partner", false).map { it.values["partner"] })
        // Descending flips the amounts only; EUR rows stay before USD rows.
        assertEquals(listOf("A", "b", "c"), result.sortedRows("gross", true).map { it.values["partner"] })
        // Ascending gives EUR 900 (b), then EUR 1000 (A), then USD 50 (c); c stays last despite
        // the smallest amount because currency groups the rows first.
        assertEquals(listOf("b", "A", "c"), result.sortedRows("gross", false).map { it.values["partner"] })
        // An unknown column key returns the rows in their original order, whatever the direction.
        assertEquals(result.rows, result.sortedRows("unknown", true))
    }

    @Test
    fun drillKeepsTheFiltersTakesOnlyDrillKeysAndChecksThem() {
        val query = BusinessReportQuery(report = "partners", from = "2025-03-01", search = "x")
        // Besides the drill key, the map carries "search" and "report" entries that try to
        // override the query.
        val next = query.drill(mapOf("partnerKey" to "id:7", "search" to "y", "report" to "vat"))
        // Only partnerKey is taken. Report becomes "documents", while from and search keep the
        // query's own values "2025-03-01" and "x".
        assertEquals(query.copy(report = "documents", partnerKey = "id:7"), next)
        // A partner key whose number has a leading zero is refused, where "id:7" is accepted.
        assertThrows(IllegalArgumentException::class.java) { query.drill(mapOf("partnerKey" to "id:07")) }
    }

    @Test
    fun paymentLinksComeFromEachPaymentAndRefuseEntities() {
        // The first document has two payments; the second has one payment but no number, date or
        // partner.
        val xml = "<Prenos><Dokument><Stevilka_dokumenta>P1-1-1</Stevilka_dokumenta><Datum_dokumenta>2025-03-01</Datum_dokumenta>" +
            "<Partner><Naziv1>Kupec</Naziv1></Partner><Knjizba><Sifra_valute>978</Sifra_valute></Knjizba><Placila>" +
            "<Placilo><Datum>2025-03-05</Datum><Znesek>10.5</Znesek><Nacin_placila>cash</Nacin_placila></Placilo>" +
            "<Placilo><Datum>2025-03-09</Datum><Znesek>2</Znesek><Nacin_placila>card</Nacin_placila></Placilo></Placila></Dokument>" +
            "<Dokument><Placila><Placilo><Znesek>1</Znesek></Placilo></Placila></Dokument></Prenos>"
        // One row per payment, each repeating the document's number, date, partner and currency
        // code. Amounts get two decimals ("10.5" to "10.50", "2" to "2.00"), and the second
        // document yields no row.
        assertEquals(listOf(PaymentLinkRow("P1-1-1", "2025-03-01", "Kupec", "2025-03-05", "10.50", "cash", "978"),
            PaymentLinkRow("P1-1-1", "2025-03-01", "Kupec", "2025-03-09", "2.00", "card", "978")), PaymentLinkReport.parse(xml))
        assertThrows(IllegalArgumentException::class.java) {
            // A DOCTYPE that declares an entity is rejected, not expanded.
            PaymentLinkReport.parse("<!DOCTYPE Prenos [<!ENTITY x \"y\">]><Prenos>&x;</Prenos>")
        }
        // A root element other than Prenos is rejected.
        assertThrows(IllegalArgumentException::class.java) { PaymentLinkReport.parse("<Izvoz/>") }
    }

    @Test
    fun aPdfExportMustStartWithThePdfSignature() {
        val api = DirApi(ApplicationProvider.getApplicationContext())
        fun file(text: String) = File.createTempFile("export", ".pdf").apply { writeText(text); deleteOnExit() }
        // The PDF signature followed by a body is accepted.
        assertTrue(api.isPdfFile(file("%PDF-1.4\n%%EOF\n")))
        // An HTML page saved under a .pdf name is refused.
        assertFalse(api.isPdfFile(file("<html>Prijava</html>")))
        // The bare four characters "%PDF" are refused, so the check needs more than that prefix.
        assertFalse(api.isPdfFile(file("%PDF")))
    }
}
