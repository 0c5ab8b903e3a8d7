/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * invoice-admin.php — the invoice list with the FURS premise devices, the FURS readiness
 * (preflight) and the issuing defaults; saving, reading and deleting drafts, issuing (numbering by
 * the company's format) and stock posting; and the invoice PDF (invoice-document.php). All of it is
 * computed from the company's stored invoices and settings, with the line and VAT rounding the
 * app uses. It stands in for FURS too: issuing "confirms" a document itself, with a ZOI and EOR
 * derived from the document, as no tax authority can be reached here.
 */
package com.valmevia.dir.portal

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun invoiceAdmin(call: Call): JSONObject = when (call.action) {
    "list" -> listInvoices(call)
    "preflight" -> JSONObject().put("furs", furs(call.company("invoice.read")))
    "defaults" -> call.company("invoice.read").let { company ->
        JSONObject().put("bankAccounts", JSONArray(company.bankAccounts)).put("fiscalConfirm", true)
            .put("receiptContract", JSONObject().put("readable", true).put("writable", call.can(company, "invoice.write")))
            .put("bankAccountDisplay", "default")
    }
    "get" -> JSONObject().put("invoice", storedInvoice(call.company("invoice.read"), call.body.optLong("id")))
    "save" -> saveInvoice(call)
    "delete" -> call.company("invoice.write").let { company ->
        val invoice = storedInvoice(company, call.body.optLong("id"))
        if (invoice.optString("status") != "draft") throw PortalError(409, "not_draft", "Izdanega dokumenta ni mogoče izbrisati.")
        company.invoices.remove(invoice)
        JSONObject().put("deleted", true)
    }
    "issue" -> issueInvoice(call)
    "applyStock" -> call.company("invoice.write").let { company ->
        val invoice = storedInvoice(company, call.body.optLong("id"))
        if (invoice.optString("stockPostingState") == "pending") invoice.put("stockPostingState", "posted")
        JSONObject().put("invoice", invoice)
    }
    else -> issuedInvoiceAdmin(call)
}

private fun listInvoices(call: Call): JSONObject {
    val company = call.company("invoice.read")
    val search = call.body.optString("search").trim()
    val status = call.body.optString("status")
    val items = company.invoices.filter { invoice ->
        (status.isBlank() || invoice.optString("status") == status) &&
            (search.isBlank() || listOf("number", "recipientName", "note").any { invoice.optString(it).contains(search, ignoreCase = true) })
    }.sortedByDescending { it.optLong("id") }
    val devices = registeredDevices(company).map { (premise, device) ->
        val documents = company.invoices.count {
            it.optString("status") != "draft" && it.optString("premiseId") == premise && it.optString("deviceId") == device
        }
        JSONObject().put("premiseId", premise).put("deviceId", device)
            .put("documents", documents).put("issuable", company.fursMode == "off" || furs(company).getBoolean("ready"))
    }
    return JSONObject().put("items", JSONArray(items)).put("premiseDevices", JSONArray(devices))
}

private fun registeredDevices(company: Company) = listOf(company.premiseId to company.deviceId) + company.otherDevices

/** FURS readiness: fiscalisation on, a certificate that has not expired, and the seller's tax number. */
fun furs(company: Company): JSONObject {
    val configured = company.certHolder.isNotBlank()
    val valid = configured && company.certValidTo >= LocalDate.now().toString()
    val taxNo = company.settings.optString("sellerTaxNo").isNotBlank()
    return JSONObject().put("ready", company.fursMode != "off" && valid && taxNo)
        .put("environment", company.fursEnvironment).put("mode", company.fursMode)
        .put("premiseId", company.premiseId).put("deviceId", company.deviceId)
        .put("certHolder", company.certHolder).put("certValidTo", company.certValidTo)
        .put("sellerTaxNo", taxNo).put("operatorValid", true).put("certDirWritable", true)
        .put("certConfigured", configured).put("certParsed", configured).put("envCertMismatch", false)
        .put("certError", if (configured && !valid) "Potrdilo je poteklo." else "")
}

private fun storedInvoice(company: Company, id: Long): JSONObject =
    company.invoices.firstOrNull { it.optLong("id") == id } ?: throw PortalError(404, "not_found", "Računa ni.")

/** The fields of a draft that the app sends (Invoice.toSaveJson) and the stand-in keeps. */
private val SAVE_FIELDS = listOf(
    "docType", "locale", "premiseId", "deviceId", "paymentBankAccountId", "issueDate", "serviceDate", "serviceFrom",
    "serviceTo", "dueDate", "recipientName", "recipientEmail", "recipientAddress", "recipientPostal", "recipientCity",
    "recipientCountry", "recipientTaxNo", "recipientVatId", "paymentMethod", "intro", "note",
)

private fun saveInvoice(call: Call): JSONObject {
    val company = call.company("invoice.write")
    val body = call.body
    fun refuse(message: String): Nothing = throw PortalError(422, "invalid_invoice", message)
    val id = body.optLong("id")
    val invoice = if (id > 0) storedInvoice(company, id).also {
        if (it.optString("status") != "draft") throw PortalError(409, "not_draft", "Izdanega dokumenta ni mogoče spreminjati.")
    } else JSONObject()
    if (body.optString("recipientName").isBlank()) refuse("Prejemnik je obvezen.")
    // As the app's offline store: lines without a description are dropped, and one must remain.
    val lines = body.optJSONArray("lines")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
        .filter { it.optString("description").isNotBlank() }
    if (lines.isEmpty()) refuse("Dodajte vsaj eno postavko.")
    val amounts = lines.map { line ->
        val net = try { lineNet(line) } catch (e: RuntimeException) { refuse("Količina ali cena postavke ni veljavna.") }
        net to vat(net, line.optInt("vatBps"))
    }
    SAVE_FIELDS.forEach { invoice.put(it, body.opt(it) ?: "") }
    invoice.put("partnerId", body.optLong("partnerId").takeIf { it > 0 } ?: JSONObject.NULL)
    invoice.put("lines", JSONArray(lines.map { JSONObject(it.toString()).put("id", call.state.nextId()) }))
    invoice.put("netCents", amounts.sumOf { it.first }).put("vatCents", amounts.sumOf { it.second })
        .put("grossCents", amounts.sumOf { it.first + it.second })
    if (id <= 0) {
        invoice.put("id", call.state.nextId()).put("number", "").put("status", "draft").put("currency", "EUR")
            .put("paidCents", 0).put("payments", JSONArray()).put("fiscalState", "").put("eor", "").put("zoi", "")
        company.invoices += invoice
    }
    return JSONObject().put("invoice", invoice)
}

/** The line's net in cents: quantity (an expression such as 17/30 wins) × price in mills, less the discount, rounded half up. */
internal fun lineNet(line: JSONObject): Long {
    val expression = line.optString("quantityExpression").ifBlank { line.optString("quantity", "1") }.trim().replace(',', '.')
    val (numerator, denominator) = if ('/' in expression) expression.split('/').map { BigDecimal(it.trim()) }.let { it[0] to it[1] }
        else BigDecimal(expression) to BigDecimal.ONE
    require(denominator.signum() > 0)
    return numerator.multiply(BigDecimal(unitMills(line))).multiply(BigDecimal(10_000 - line.optInt("discountBps")))
        .divide(denominator.multiply(BigDecimal(100_000)), 0, RoundingMode.HALF_UP).longValueExact()
}

/** The line's unit price in mills: unitMills where the line holds it, else unitCents. */
private fun unitMills(line: JSONObject): Long =
    if (line.has("unitMills") && !line.isNull("unitMills")) line.getLong("unitMills") else line.optLong("unitCents") * 10

/** VAT per line, rounded half up. */
internal fun vat(net: Long, vatBps: Int): Long =
    BigDecimal(net).multiply(BigDecimal(vatBps)).divide(BigDecimal(10_000), 0, RoundingMode.HALF_UP).longValueExact()

private fun issueInvoice(call: Call): JSONObject {
    val company = call.company("invoice.write")
    val invoice = storedInvoice(company, call.body.optLong("id"))
    // Issuing twice returns the issued document unchanged.
    if (invoice.optString("status") != "draft") return JSONObject().put("invoice", invoice)
    val payment = call.body.optJSONObject("payment")
    if (payment != null && (runCatching { LocalDate.parse(payment.optString("paidOn")) }.isFailure ||
            payment.optString("method") !in setOf("transfer", "cash", "card", "revolut", "paypal", "other"))) {
        throw PortalError(422, "invalid_payment", "Plačilo ni veljavno.")
    }
    val premise = invoice.optString("premiseId")
    val device = invoice.optString("deviceId")
    val fiscal = company.fursMode != "off" && invoice.optString("docType") !in setOf("quote", "pro_forma")
    if (fiscal && (premise to device) !in registeredDevices(company)) {
        throw PortalError(422, "invalid_device", "Izberite veljaven poslovni prostor in napravo, preden izdate račun.")
    }
    val issueDate = invoice.optString("issueDate").ifBlank { LocalDate.now().toString() }
    val number = nextNumber(company, issueDate, premise, device)
    val gross = invoice.optLong("grossCents")
    invoice.put("status", "issued").put("number", number).put("issueDate", issueDate)
        .put("sellerSnapshot", JSONObject(company.settings.toString()))
        .put("paymentReference", "SI00 ${number.filter(Char::isDigit)}")
    if (fiscal) {
        val ready = furs(company).getBoolean("ready")
        // A ZOI is the MD5 of the issuer's signature over tax number, time, number, premise,
        // device and amount; with no certificate here, the stand-in hashes those values itself.
        val zoi = md5("${company.settings.optString("sellerTaxNo")}${LocalDateTime.now()}$number$premise$device$gross")
        invoice.put("zoi", zoi).put("fiscalState", if (ready) "confirmed" else "pending")
            .put("eor", if (ready) UUID.nameUUIDFromBytes(zoi.toByteArray()).toString() else "")
    } else invoice.put("fiscalState", "not_required")
    // Lines of stock-tracked catalogue items wait for applyStock.
    val tracked = company.items.filter { it.optBoolean("trackStock") }.map { it.optLong("id") }.toSet()
    val lines = invoice.getJSONArray("lines")
    val stock = (0 until lines.length()).any { lines.getJSONObject(it).optLong("itemId") in tracked }
    invoice.put("stockPostingState", if (stock) "pending" else "not_required")
    if (payment != null && gross > 0) {
        invoice.put("payments", JSONArray().put(JSONObject().put("id", call.state.nextId()).put("paidOn", payment.optString("paidOn"))
            .put("amountCents", gross).put("method", payment.optString("method")).put("reference", "").put("note", "")))
        invoice.put("paidCents", gross)
    }
    return JSONObject().put("invoice", invoice)
}

/**
 * The next number in the company's format (settings invoiceNumberFormat, invoiceYearDigits): one
 * more than the highest of the issued documents in the same sequence, whatever their type (a storno
 * takes the next number of its premise and device), so no two documents of a company share a
 * number. furs: premise-device-n; year: yyyy-nnnnn; yearPremise: yyyy-premise-nnnnn;
 * yearPremiseNo: yyyy-premise-device-n; numeric: n.
 */
internal fun nextNumber(company: Company, issueDate: String, premise: String, device: String): String {
    val format = company.settings.optString("invoiceNumberFormat").ifBlank { "furs" }
    val year = issueDate.take(4).let { if (company.settings.optInt("invoiceYearDigits", 4) == 2) it.takeLast(2) else it }
    val sequence: (JSONObject) -> Boolean = when (format) {
        "year" -> { it -> it.optString("issueDate").startsWith(issueDate.take(4)) }
        "yearPremise" -> { it -> it.optString("issueDate").startsWith(issueDate.take(4)) && it.optString("premiseId") == premise }
        "yearPremiseNo" -> { it -> it.optString("issueDate").startsWith(issueDate.take(4)) && it.optString("premiseId") == premise && it.optString("deviceId") == device }
        "numeric" -> { _ -> true }
        else -> { it -> it.optString("premiseId") == premise && it.optString("deviceId") == device }
    }
    val next = (company.invoices.filter { it.optString("status") != "draft" && sequence(it) }
        .maxOfOrNull { it.optString("number").substringAfterLast('-').toIntOrNull() ?: 0 } ?: 0) + 1
    return when (format) {
        "year" -> "$year-${next.toString().padStart(5, '0')}"
        "yearPremise" -> "$year-$premise-${next.toString().padStart(5, '0')}"
        "yearPremiseNo" -> "$year-$premise-$device-$next"
        "numeric" -> "$next"
        else -> "$premise-$device-$next"
    }
}

private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** GET invoice-document.php?id=&download=pdf&lang=: the invoice as a one-page PDF, with the session and company of a JSON call. */
fun invoiceDocument(call: Call, query: Map<String, String>): ByteArray {
    val invoice = storedInvoice(call.company("invoice.read"), query["id"]?.toLongOrNull() ?: 0)
    val title = mapOf("en" to "Invoice", "de" to "Rechnung", "pl" to "Faktura", "hr" to "Racun")[query["lang"]] ?: "Racun"
    val lines = invoice.optJSONArray("lines") ?: JSONArray()
    val text = listOf(
        "$title ${invoice.optString("number").ifBlank { "(osnutek)" }}",
        invoice.optString("recipientName"),
        "${invoice.optString("issueDate")}  ${invoice.optString("premiseId")}/${invoice.optString("deviceId")}",
    ) + (0 until lines.length()).map { lines.getJSONObject(it).let { line -> "${line.optString("description")}  ${line.optString("quantityExpression")} x ${BigDecimal.valueOf(unitMills(line), 3).stripTrailingZeros().toPlainString()}" } } +
        listOf("Skupaj ${BigDecimal.valueOf(invoice.optLong("grossCents"), 2)} EUR", "ZOI ${invoice.optString("zoi")}", "EOR ${invoice.optString("eor")}")
    return onePagePdf(text)
}

/** A minimal PDF 1.4: one A4 page of Helvetica text lines (accents dropped, as the base font has none). */
internal fun onePagePdf(lines: List<String>): ByteArray {
    val content = buildString {
        append("BT /F1 12 Tf 50 790 Td 16 TL\n")
        lines.forEach { line ->
            val ascii = java.text.Normalizer.normalize(line, java.text.Normalizer.Form.NFD).replace(Regex("[^\\x20-\\x7e]"), "")
            append("(").append(ascii.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n")
        }
        append("ET")
    }
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { index, body -> out.length.also { out.append("${index + 1} 0 obj\n$body\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.US_ASCII)
}
