/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * export-admin.php (GET) — the list of accounting exports (?format=list) and each export as a file
 * built from the company's issued invoices, payments and partners (?format=<key>&from&to&dateBasis
 * &docType&premise&search): CSV of documents and of partners, the invoices with their payments as
 * XML (the "Prenos" layout the app reads payment links from) and a PDF book of issued invoices.
 */
package com.valmevia.dir.portal

import java.math.BigDecimal
import org.json.JSONObject

private class ExportKind(val label: String, val ext: String, val mime: String, val note: String, val group: String)

private val EXPORTS = linkedMapOf(
    "csv-invoices" to ExportKind("Izdani dokumenti (CSV)", "csv", "text/csv", "Številka, datumi, stranka, osnova, DDV in skupaj za vsak izdan dokument.", "Podatki"),
    "csv-partners" to ExportKind("Stranke (CSV)", "csv", "text/csv", "Šifrant strank z davčnimi številkami in naslovi.", "Podatki"),
    "cebelca-eracuni" to ExportKind("Računi s plačili (XML)", "xml", "application/xml", "Dokumenti s prejetimi plačili za uvoz v knjigovodstvo.", "Računovodstvo"),
    "pdf-invoices" to ExportKind("Knjiga izdanih računov (PDF)", "pdf", "application/pdf", "Seznam izdanih dokumentov obdobja s seštevki.", "Računovodstvo"),
)

/** ISO 4217 numeric codes of the currencies documents are issued in. */
private val CURRENCY_NUMBERS = mapOf("EUR" to "978", "USD" to "840", "GBP" to "826", "CHF" to "756")

fun exportAdmin(call: Call, query: Map<String, String>): Pair<String, ByteArray> {
    val company = call.company("export.read")
    val format = query["format"].orEmpty()
    if (format == "list") {
        val formats = JSONObject()
        EXPORTS.forEach { (key, kind) ->
            formats.put(key, JSONObject().put("label", kind.label).put("ext", kind.ext).put("mime", kind.mime)
                .put("note", kind.note).put("group", kind.group).put("ready", true))
        }
        return "application/json; charset=utf-8" to JSONObject().put("ok", true).put("formats", formats).toString().toByteArray()
    }
    val kind = EXPORTS[format] ?: throw PortalError(400, "unknown_format", "Neznan izvoz.")
    for (key in listOf("from", "to")) query[key]?.takeIf { it.isNotEmpty() }?.let {
        if (runCatching { java.time.LocalDate.parse(it) }.isFailure) throw PortalError(422, "invalid_date", "Datum mora biti LLLL-MM-DD.")
    }
    val dateKey = if (query["dateBasis"] == "service") "serviceDate" else "issueDate"
    val documents = issuedDocuments(company).filter { invoice ->
        val date = invoice.optString(dateKey).ifBlank { invoice.optString("issueDate") }
        (query["from"].isNullOrEmpty() || date >= query["from"]!!) && (query["to"].isNullOrEmpty() || date <= query["to"]!!) &&
            (query["docType"].isNullOrEmpty() || query["docType"] == "all" || invoice.optString("docType", "invoice") == query["docType"]) &&
            (query["premise"].isNullOrEmpty() || invoice.optString("premiseId") == query["premise"]) &&
            (query["search"].isNullOrEmpty() || listOf("number", "recipientName").any { invoice.optString(it).contains(query["search"]!!, ignoreCase = true) })
    }.sortedWith(compareBy({ it.optString("issueDate") }, { it.optLong("id") }))
    fun euros(cents: Long) = BigDecimal.valueOf(cents, 2).toPlainString()
    fun csv(rows: List<List<String>>) = ("\uFEFF" + rows.joinToString("\r\n", postfix = "\r\n") { row ->
        row.joinToString(";") { "\"" + it.replace("\"", "\"\"") + "\"" }
    }).toByteArray()
    val bytes = when (format) {
        "csv-invoices" -> csv(listOf(listOf("Stevilka", "Datum izdaje", "Datum storitve", "Stranka", "Osnova", "DDV", "Skupaj", "Valuta")) +
            documents.map {
                listOf(it.optString("number"), it.optString("issueDate"), it.optString("serviceDate"), it.optString("recipientName"),
                    euros(it.optLong("netCents")), euros(it.optLong("vatCents")), euros(it.optLong("grossCents")), it.optString("currency", "EUR"))
            })
        "csv-partners" -> csv(listOf(listOf("Naziv", "Davcna stevilka", "ID za DDV", "Naslov", "Posta", "Kraj", "E-posta")) +
            company.partners.filterNot { it.optBoolean("archived") }.map { p ->
                listOf("name", "taxNo", "vatId", "address", "postal", "city", "email").map(p::optString)
            })
        "cebelca-eracuni" -> buildString {
            fun text(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Prenos>\n")
            documents.forEach { invoice ->
                append("  <Dokument>\n    <Stevilka_dokumenta>${text(invoice.optString("number"))}</Stevilka_dokumenta>\n")
                append("    <Datum_dokumenta>${invoice.optString("issueDate")}</Datum_dokumenta>\n")
                append("    <Partner><Naziv1>${text(invoice.optString("recipientName"))}</Naziv1></Partner>\n")
                append("    <Knjizba><Sifra_valute>${CURRENCY_NUMBERS[invoice.optString("currency", "EUR")].orEmpty()}</Sifra_valute>")
                append("<Znesek>${euros(invoice.optLong("grossCents"))}</Znesek></Knjizba>\n    <Placila>\n")
                val payments = invoice.optJSONArray("payments")
                for (i in 0 until (payments?.length() ?: 0)) payments!!.getJSONObject(i).let { payment ->
                    append("      <Placilo><Datum>${payment.optString("paidOn")}</Datum><Znesek>${euros(payment.optLong("amountCents"))}</Znesek>")
                    append("<Nacin_placila>${text(payment.optString("method"))}</Nacin_placila></Placilo>\n")
                }
                append("    </Placila>\n  </Dokument>\n")
            }
            append("</Prenos>\n")
        }.toByteArray()
        else -> onePagePdf(listOf("Knjiga izdanih racunov ${query["from"].orEmpty()} - ${query["to"].orEmpty()}") +
            documents.map { "${it.optString("number")}  ${it.optString("issueDate")}  ${it.optString("recipientName")}  ${euros(it.optLong("grossCents"))}" } +
            documents.groupBy { it.optString("currency", "EUR") }.map { (currency, group) -> "Skupaj ${euros(group.sumOf { it.optLong("grossCents") })} $currency" })
    }
    return kind.mime to bytes
}
