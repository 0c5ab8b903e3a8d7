/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * bank-admin.php — bank statements imported as the app sends them (the picked file's text, an ISO
 * 20022 camt.053 "BkToCstmrStmt" document) and turned into transactions; the transactions' review
 * categories, allocations and evidence files; automatic reconciliation of incoming payments
 * against the company's issued invoices (payment reference or number, and the open amount); and
 * the bank mailbox. No mail server is rebuilt here: the mailbox is the stand-in's own store of
 * mails (BankBook.mailbox, filled by tests), which fetchMail reads as the portal reads the bank's
 * mailbox, and both mailbox replies say so.
 */
package com.valmevia.dir.portal

import java.io.StringReader
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** A mail in the stand-in's mailbox: the bank's notice with its files (an .xml statement, evidence). */
class BankMail(val subject: String, val attachments: Map<String, ByteArray>) { var read = false }

class BankTx(
    val id: Long, val bookedAt: String, val direction: String, val amountCents: Long, val currency: String,
    val counterpartyName: String, val reference: String, val description: String, val state: String, val bankRef: String,
) {
    var category = ""
    var reconciliationState = "UNMATCHED"
    /** {targetType, targetId, targetLabel, amountCents} as transactionDetail lists them. */
    val allocations = mutableListOf<JSONObject>()
    val documents = mutableListOf<BankDocument>()

    fun json(): JSONObject {
        val allocated = allocations.sumOf { it.getLong("amountCents") }
        return JSONObject().put("id", id).put("bookedAt", bookedAt).put("direction", direction).put("amountCents", amountCents)
            .put("currency", currency).put("counterpartyName", counterpartyName).put("reference", reference)
            .put("description", description).put("state", state).put("reconciliationState", reconciliationState)
            .put("category", category).put("allocatedCents", allocated).put("remainingCents", amountCents - allocated)
    }
}

class BankDocument(val id: Long, val filename: String, val mime: String, val bytes: ByteArray)

/** One statement line: the transaction it booked, and whether that transaction was already known. */
class StatementEntry(val id: Long, val transaction: BankTx, val status: String)

class BankStatement(
    val id: Long, val rawHash: String, val periodKind: String, val filename: String, val periodFrom: String,
    val periodTo: String, val accountIban: String, val source: String, val entries: List<StatementEntry>,
    /** Balance code (CLBD, CLAV, …) → currency and signed cents. */
    val balances: Map<String, Pair<String, Long>>,
) {
    fun json(): JSONObject = JSONObject().put("id", id).put("rawHash", rawHash).put("periodKind", periodKind)
        .put("filename", filename).put("periodFrom", periodFrom).put("periodTo", periodTo).put("entryCount", entries.size)
        .put("accountIban", accountIban).put("source", source)
}

/** A company's bank data. */
class BankBook {
    val statements = mutableListOf<BankStatement>()
    val transactions = mutableListOf<BankTx>()
    val mailbox = mutableListOf<BankMail>()

    fun transaction(id: Long) = transactions.firstOrNull { it.id == id } ?: throw PortalError(404, "not_found", "Transakcije ni.")

    /** Stores a statement; the same bytes again give the stored one (and `false`). */
    fun import(state: PortalState, content: String, filename: String, periodKind: String, source: String): Pair<BankStatement, Boolean> {
        val hash = sha256(content)
        statements.firstOrNull { it.rawHash == hash }?.let { return it to false }
        val parsed = parseCamt053(content)
        val entries = parsed.entries.map { entry ->
            // The bank's own entry reference (AcctSvcrRef) names a transaction across daily and monthly statements.
            val known = transactions.firstOrNull { entry.bankRef.isNotBlank() && it.bankRef == entry.bankRef }
            val transaction = known ?: BankTx(
                state.nextId(), entry.bookedAt, entry.direction, entry.amountCents, entry.currency, entry.counterpartyName,
                entry.reference, entry.description, entry.state, entry.bankRef,
            ).also { transactions += it }
            StatementEntry(state.nextId(), transaction, if (known != null) "duplicate" else if (entry.state == "PENDING") "pending" else "imported")
        }
        val dates = entries.map { it.transaction.bookedAt }.sorted()
        val statement = BankStatement(
            state.nextId(), hash, periodKind, filename, parsed.from.ifBlank { dates.firstOrNull().orEmpty() },
            parsed.to.ifBlank { dates.lastOrNull().orEmpty() }, parsed.iban, source, entries, parsed.balances,
        )
        statements += statement
        return statement to true
    }

    /** Links each unmatched incoming payment to the one open issued invoice it names, when the amounts agree. */
    fun reconcile(state: PortalState, company: Company): Pair<Int, Int> {
        var matched = 0
        var suggested = 0
        transactions.filter { it.reconciliationState == "UNMATCHED" && it.direction == "IN" && it.state == "COMPLETED" }.forEach { tx ->
            val invoice = candidate(company, tx) ?: return@forEach
            val open = invoice.optLong("grossCents") - invoice.optLong("paidCents")
            if (tx.amountCents != open || tx.currency != invoice.optString("currency", "EUR")) { suggested++; return@forEach }
            tx.allocations += JSONObject().put("targetType", "invoice").put("targetId", invoice.getLong("id"))
                .put("targetLabel", "Račun ${invoice.optString("number")}").put("amountCents", tx.amountCents)
            tx.reconciliationState = "MATCHED_AUTO"
            invoice.put("paidCents", invoice.optLong("paidCents") + tx.amountCents)
            invoice.put("payments", (invoice.optJSONArray("payments") ?: JSONArray()).put(JSONObject().put("id", state.nextId())
                .put("paidOn", tx.bookedAt).put("amountCents", tx.amountCents).put("method", "transfer")
                .put("reference", tx.reference).put("note", "Banka: ${tx.counterpartyName}")))
            matched++
        }
        return matched to suggested
    }

    /** The issued invoice whose payment reference (else number) the payment's reference or purpose names. */
    fun candidate(company: Company, tx: BankTx): JSONObject? {
        // "SI00 2025-1" and "RF18 2025-1" carry the model before the reference itself.
        val named = (listOf(tx.reference.replace(Regex("^(SI|RF)\\d{2}\\s*"), "")) + tx.description.split(Regex("\\s+")))
            .map(::plain).filter { it.isNotEmpty() }
        return company.invoices.filter { invoice ->
            invoice.optString("status") !in setOf("draft", "cancelled") &&
                invoice.optLong("grossCents") > invoice.optLong("paidCents") &&
                plain(invoice.optString("paymentReference").ifBlank { invoice.optString("number") }).let { it.isNotEmpty() && it in named }
        }.singleOrNull()
    }

    fun metrics(company: Company): JSONObject {
        val today = LocalDate.now().toString()
        val open = transactions.filter { !it.reconciliationState.startsWith("MATCHED") && it.state == "COMPLETED" }
        return JSONObject().put("needsAttention", open.count { it.category.isBlank() })
            .put("suggested", open.count { it.reconciliationState == "UNMATCHED" && it.direction == "IN" && candidate(company, it) != null })
            .put("pending", transactions.count { it.state == "PENDING" })
            .put("transactionsToday", transactions.count { it.bookedAt == today })
    }

    /** Per currency: the closing booked (and available) balance of each account's latest statement. */
    fun balances(): JSONArray {
        val latest = statements.groupBy { it.accountIban }.values.map { list -> list.maxBy { it.periodTo + "#" + it.id } }
            .filter { "CLBD" in it.balances }
        return JSONArray(latest.groupBy { it.balances.getValue("CLBD").first }.map { (currency, list) ->
            JSONObject().put("currency", currency).put("currentBalanceCents", list.sumOf { it.balances.getValue("CLBD").second })
                .put("availableBalanceCents", list.sumOf { (it.balances["CLAV"] ?: it.balances.getValue("CLBD")).second })
        })
    }
}

/** Review groups the app offers (its BankScreen categories); "" clears the group. */
val BANK_CATEGORIES = setOf("income", "supplier", "payroll", "tax", "fees", "transfer", "other")

fun bankAdmin(call: Call): JSONObject = when (call.action) {
    "overview" -> call.company("bank.read").let { JSONObject().put("metrics", it.bank.metrics(it)).put("balances", it.bank.balances()) }
    "transactions" -> JSONObject().put("items", JSONArray(call.company("bank.read").bank.transactions
        .sortedWith(compareByDescending<BankTx> { it.bookedAt }.thenByDescending { it.id }).take(500).map { it.json() }))
    "transactionDetail" -> call.company("bank.read").bank.transaction(call.body.optLong("transactionId")).let { tx ->
        JSONObject().put("transaction", tx.json()).put("allocations", JSONArray(tx.allocations))
            .put("documents", JSONArray(tx.documents.map { JSONObject().put("id", it.id).put("filename", it.filename).put("mime", it.mime) }))
    }
    "setCategory" -> call.company("bank.write").bank.transaction(call.body.optLong("transactionId")).let { tx ->
        val category = call.body.optString("category")
        if (category.isNotEmpty() && category !in BANK_CATEGORIES) throw PortalError(422, "invalid_category", "Neznana skupina.")
        tx.category = category
        JSONObject().put("transaction", tx.json())
    }
    "evidenceFile" -> call.company("bank.read").bank.transactions.flatMap { it.documents }
        .firstOrNull { it.id == call.body.optLong("documentId") }?.let {
            JSONObject().put("filename", it.filename).put("mime", it.mime).put("contentBase64", Base64.getEncoder().encodeToString(it.bytes))
        } ?: throw PortalError(404, "not_found", "Priloge ni.")
    "runReconciliation" -> call.company("bank.write").let { company ->
        val (matched, suggested) = company.bank.reconcile(call.state, company)
        JSONObject().put("message", "Samodejno povezanih: $matched · predlogov za pregled: $suggested")
            .put("reconciliation", JSONObject().put("matched", matched).put("suggested", suggested))
    }
    "fetchMail" -> fetchMail(call)
    "mailbox" -> call.company("bank.read").bank.let { bank ->
        JSONObject().put("configured", true).put("unread", bank.mailbox.count { !it.read })
            .put("note", "Nabiralnik je shramba nadomestnega portala; poštnega strežnika ni.")
    }
    "importStatement" -> importStatement(call)
    "reconcileTransaction" -> reconcileTransaction(call)
    "statements" -> JSONObject().put("items", JSONArray(call.company("bank.read").bank.statements.sortedByDescending { it.id }.take(100).map { it.json() }))
    "statementDetail" -> statementDetail(call)
    else -> call.unknownAction()
}

private fun importStatement(call: Call): JSONObject {
    val company = call.company("bank.write")
    val body = call.body
    val filename = body.optString("filename")
    val period = body.optString("statementPeriod")
    if (filename.isEmpty() || filename.length > 200 || filename.any { it < ' ' || it == '\u007f' || it in "/\\" }) {
        throw PortalError(422, "invalid_filename", "Ime datoteke ni veljavno.")
    }
    if (period !in setOf("daily", "weekly", "monthly")) throw PortalError(422, "invalid_period", "Vrsta obdobja ni veljavna.")
    val (statement, created) = company.bank.import(call.state, body.optString("content"), filename, period, "upload")
    val reply = JSONObject().put("statementId", statement.id).put("duplicate", !created).put("statementPeriod", period)
    if (created) {
        val reconcile = body.optBoolean("reconcile")
        if (reconcile) company.bank.reconcile(call.state, company)
        reply.put("reconciled", reconcile)
    }
    return reply
}

/** One page of a statement's lines, by line id after `afterId`. */
private fun statementDetail(call: Call): JSONObject {
    val statement = call.company("bank.read").bank.statements.firstOrNull { it.id == call.body.optLong("statementId") }
        ?: throw PortalError(404, "not_found", "Izpiska ni.")
    val rest = statement.entries.filter { it.id > call.body.optLong("afterId", 0) }
    val page = rest.take(STATEMENT_PAGE)
    val items = page.map { entry ->
        val tx = entry.transaction
        JSONObject().put("id", entry.id).put("bookedOn", tx.bookedAt).put("direction", if (tx.direction == "IN") "CRDT" else "DBIT")
            .put("amountCents", tx.amountCents).put("currency", tx.currency).put("counterpartyName", tx.counterpartyName)
            .put("purpose", listOf(tx.reference, tx.description).filter { it.isNotBlank() }.joinToString(" · "))
            .put("status", entry.status).put("bankTransactionId", tx.id)
            .put("reconciliationState", when {
                tx.reconciliationState.startsWith("MATCHED") -> "matched"
                tx.reconciliationState == "PARTIALLY_MATCHED" -> "partially_matched"
                else -> "unmatched"
            })
    }
    return JSONObject().put("statement", statement.json()).put("items", JSONArray(items))
        .put("nextAfterId", if (rest.size > page.size) page.last().id else JSONObject.NULL)
        .put("totals", JSONObject().put("total", statement.entries.size))
}

const val STATEMENT_PAGE = 50

private fun fetchMail(call: Call): JSONObject {
    val company = call.company("bank.write")
    val unread = company.bank.mailbox.filter { !it.read }
    var imported = 0
    unread.forEach { mail ->
        mail.read = true
        // The notice's other files are evidence for the transactions its statement brought.
        val transactions = mail.attachments.filterKeys { it.endsWith(".xml", ignoreCase = true) }.flatMap { (name, bytes) ->
            val (statement, created) = company.bank.import(call.state, bytes.toString(Charsets.UTF_8), name, "daily", "mail")
            if (created) imported++
            statement.entries.map { it.transaction }
        }
        mail.attachments.filterKeys { !it.endsWith(".xml", ignoreCase = true) }.forEach { (name, bytes) ->
            val mime = if (name.endsWith(".pdf", ignoreCase = true)) "application/pdf" else "application/octet-stream"
            transactions.forEach { it.documents += BankDocument(call.state.nextId(), name, mime, bytes) }
        }
    }
    return JSONObject().put("message", "Nabiralnik nadomestnega portala (brez poštnega strežnika): prebranih sporočil ${unread.size}, uvoženih izpiskov $imported.")
        .put("read", unread.size).put("imported", imported)
}

private class ParsedEntry(
    val bookedAt: String, val direction: String, val amountCents: Long, val currency: String, val counterpartyName: String,
    val reference: String, val description: String, val state: String, val bankRef: String,
)

private class ParsedStatement(val iban: String, val from: String, val to: String, val entries: List<ParsedEntry>, val balances: Map<String, Pair<String, Long>>)

/** Reads the first Stmt of a camt.053 document (any version: elements are matched by local name). */
private fun parseCamt053(content: String): ParsedStatement {
    fun refuse(detail: String): Nothing = throw PortalError(422, "invalid_statement", "Izpisek ni veljaven camt.053: $detail")
    val root = try {
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(InputSource(StringReader(content))).documentElement
    } catch (e: Exception) {
        refuse("datoteka ni XML.")
    }
    val statement = root.path("BkToCstmrStmt", "Stmt") ?: refuse("manjka BkToCstmrStmt/Stmt.")
    fun amount(element: Element?): Pair<String, Long> {
        val value = element?.textContent?.trim().orEmpty()
        val cents = value.toBigDecimalOrNull()?.movePointRight(2)?.takeIf { it.signum() >= 0 && it.stripTrailingZeros().scale() <= 0 }
            ?: refuse("znesek \"$value\" ni veljaven.")
        return element!!.getAttribute("Ccy").ifBlank { "EUR" } to cents.toLong()
    }
    fun sign(element: Element) = when (element.text("CdtDbtInd")) {
        "CRDT" -> 1
        "DBIT" -> -1
        else -> refuse("manjka CdtDbtInd.")
    }
    val balances = statement.children("Bal").associate { balance ->
        val (currency, cents) = amount(balance.path("Amt"))
        balance.text("Tp", "CdOrPrtry", "Cd") to (currency to cents * sign(balance))
    }
    val entries = statement.children("Ntry").map { entry ->
        val (currency, cents) = amount(entry.path("Amt"))
        val incoming = sign(entry) > 0
        val details = entry.path("NtryDtls", "TxDtls")
        val party = details?.path("RltdPties", if (incoming) "Dbtr" else "Cdtr")
        ParsedEntry(
            bookedAt = (entry.text("BookgDt", "Dt").ifBlank { entry.text("BookgDt", "DtTm") }).take(10).ifBlank { refuse("manjka BookgDt.") },
            direction = if (incoming) "IN" else "OUT",
            amountCents = cents,
            currency = currency,
            counterpartyName = party?.let { it.text("Nm").ifBlank { it.text("Pty", "Nm") } }.orEmpty(),
            reference = details?.text("RmtInf", "Strd", "CdtrRefInf", "Ref").orEmpty(),
            description = details?.text("RmtInf", "Ustrd").orEmpty().ifBlank { entry.text("AddtlNtryInf") },
            state = if (entry.text("Sts").ifBlank { entry.text("Sts", "Cd") } == "PDNG") "PENDING" else "COMPLETED",
            bankRef = entry.text("AcctSvcrRef").ifBlank { details?.text("Refs", "AcctSvcrRef").orEmpty() },
        )
    }
    return ParsedStatement(
        statement.text("Acct", "Id", "IBAN"), statement.text("FrToDt", "FrDtTm").take(10),
        statement.text("FrToDt", "ToDtTm").take(10), entries, balances,
    )
}

private fun Element.children(name: String): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { (it.localName ?: it.tagName) == name }

private fun Element.path(vararg names: String): Element? =
    names.fold(this as Element?) { element, name -> element?.children(name)?.firstOrNull() }

private fun Element.text(vararg names: String) = path(*names)?.textContent?.trim().orEmpty()

private fun plain(value: String) = value.uppercase().filter { it.isLetterOrDigit() }

private fun sha256(content: String) =
    MessageDigest.getInstance("SHA-256").digest(content.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
