/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * the payment actions of received-invoice-admin.php — read the payment details (IBANs, references,
 * due date) out of a verified original's text for review (receivedPaymentExtract), save the
 * reviewed details against their revision and the original's SHA-256 (receivedPaymentSave), keep
 * one classification rule per supplier (receivedRuleSave), and list the company's outgoing bank
 * payments that could pay an invoice (receivedPaymentCandidates) — and bank-admin.php's
 * reconcileTransaction, which links a bank payment to a received invoice. An invoice's payment
 * summary is always worked out from the bank book's allocations to it.
 */
package com.valmevia.dir.portal

import org.json.JSONArray
import org.json.JSONObject

val receivedWorkflowActions = setOf("receivedPaymentExtract", "receivedPaymentSave", "receivedRuleSave", "receivedPaymentCandidates")

/** The supplier a rule belongs to: its tax number, else its name. */
private fun supplierKey(invoice: JSONObject) = invoice.getJSONObject("candidate").let {
    it.optString("supplier_tax_id").ifBlank { it.optString("supplier_name").trim().lowercase() }
}

private fun plain(value: String) = value.uppercase().filter { it.isLetterOrDigit() }

/** What the bank book has paid towards [invoice]: its entries by booking date and the summary the app checks. */
fun Company.receivedPayment(invoice: JSONObject): JSONObject {
    val candidate = invoice.getJSONObject("candidate")
    val gross = candidate.optLong("gross_cents")
    val type = candidate.optString("document_type", "invoice")
    val entries = bank.transactions.flatMap { tx ->
        tx.allocations.filter { it.optString("targetType") == "supplier_invoice" && it.optString("targetId") == invoice.getString("public_id") }
            .map { JSONObject().put("transaction_id", tx.id).put("booked_on", tx.bookedAt.take(10)).put("amount_cents", it.getLong("amountCents")) }
    }.sortedBy { it.getString("booked_on") }
    val paid = entries.sumOf { it.getLong("amount_cents") }
    val state = when {
        type != "invoice" || gross <= 0 -> "not_applicable"
        paid == 0L -> "unlinked"
        paid < gross -> "partial"
        paid == gross -> "paid"
        else -> "review"
    }
    var cumulative = 0L
    val settled = entries.firstOrNull { cumulative += it.getLong("amount_cents"); cumulative >= gross }?.getString("booked_on").orEmpty()
    return JSONObject().put("paid_cents", paid).put("entries", JSONArray(entries)).put("state", state)
        .put("open_cents", if (state == "not_applicable") 0 else maxOf(0, gross - paid))
        .put("paid_on", if (state == "paid") settled else "").put("last_payment_on", entries.lastOrNull()?.getString("booked_on").orEmpty())
}

/** [invoice] as receivedGet shows it: with its payment summary and its supplier's rule. */
fun Company.receivedView(invoice: JSONObject): JSONObject = JSONObject(invoice.toString()).put("payment", receivedPayment(invoice)).apply {
    received.rules[supplierKey(invoice)]?.let { put("supplier_rule", JSONObject(it.toString())) }
}

fun receivedWorkflow(call: Call): JSONObject {
    val company = call.company(if (call.action in setOf("receivedPaymentSave", "receivedRuleSave")) "received.write" else "received.read")
    val body = call.body
    val invoice = company.received.invoice(body.getString("id"))
    if (call.action == "receivedRuleSave") return ruleSave(call, company, invoice)
    if (call.action == "receivedPaymentCandidates") return candidates(call, company, invoice)
    val sha = invoice.optString("source_sha256")
    val original = company.received.files[sha]?.toString(Charsets.UTF_8)
        ?: throw PortalError(409, "no_verified_original", "Račun nima preverjenega izvirnika.")
    val details = invoice.optJSONObject("payment_details") ?: JSONObject().put("revision", 0).put("reviewed", false).also { invoice.put("payment_details", it) }
    if (call.action == "receivedPaymentExtract") {
        fun all(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE).findAll(original).map { it.groupValues[1].trim() }.distinct().toList()
        return JSONObject().put("proposal", JSONObject().put("source_sha256", sha).put("requires_review", true)
            .put("ibans", JSONArray(all("IBAN:?\\s*([A-Z]{2}[0-9 ]{13,32}[0-9])").map { it.filterNot(Char::isWhitespace) }))
            .put("references", JSONArray(all("Sklic:?\\s*(\\S[^\\n]*)")))
            .put("due_date", all("Rok plačila:?\\s*(\\d{4}-\\d{2}-\\d{2})").firstOrNull().orEmpty()))
    }
    if (body.getLong("expected_revision") != details.getLong("revision") || body.getString("expected_source_sha256") != sha)
        throw PortalError(409, "payment_conflict", "Plačilni podatki ali izvirnik so se medtem spremenili.")
    val saved = JSONObject().put("iban", body.getString("iban")).put("reference", body.getString("reference"))
        .put("due_date", body.get("due_date")).put("source_sha256", sha)
    val changed = details.optJSONObject("details")?.toString() != saved.toString() || !details.optBoolean("reviewed")
    if (changed) details.put("revision", details.getLong("revision") + 1).put("reviewed", true).put("details", saved)
    return JSONObject().put("ok", true).put("changed", changed).put("invoice", company.receivedView(invoice))
}

/** Saves the supplier's rule at its revision; apply_existing also classifies the supplier's still unclassified drafts by it. */
private fun ruleSave(call: Call, company: Company, invoice: JSONObject): JSONObject {
    if (!call.can(company, "settings.write")) throw PortalError(403, "forbidden", "Pravilo zahteva pravico urejanja nastavitev.")
    val body = call.body
    val key = supplierKey(invoice)
    val revision = company.received.rules[key]?.getLong("revision") ?: 0L
    if (body.getLong("expected_revision") != revision) throw PortalError(409, "rule_conflict", "Pravilo se je medtem spremenilo.")
    val classification = body.getString("classification")
    val group = body.optString("expense_group")
    if (classification !in setOf("expense", "stock", "material") || group !in setOf("", "operating") || (group == "operating" && classification != "expense"))
        throw PortalError(422, "invalid_rule", "Pravilo ni veljavno.")
    val rule = JSONObject().put("revision", revision + 1).put("classification", classification).put("expense_group", group)
        .put("enabled", body.getBoolean("enabled")).put("note", body.getString("note"))
    company.received.rules[key] = rule
    if (rule.getBoolean("enabled") && body.optBoolean("apply_existing")) company.received.invoices.filter {
        supplierKey(it) == key && it.getString("status") == "draft" && it.getJSONArray("line_classifications").let { l -> (0 until l.length()).all { i -> l.getString(i) == "unclassified" } }
    }.forEach { draft ->
        val lines = JSONArray(List(draft.getJSONArray("line_classifications").length()) { classification })
        val next = draft.getLong("classification_revision") + 1
        draft.put("line_classifications", lines).put("expense_group", group).put("classification_revision", next)
        (draft.optJSONArray("classification_history") ?: JSONArray().also { draft.put("classification_history", it) })
            .put(JSONObject().put("revision", next).put("created_at", java.time.OffsetDateTime.now().withNano(0).toString())
                .put("note", "Pravilo dobavitelja: ${body.getString("note")}").put("line_classifications", lines).put("expense_group", group))
    }
    return JSONObject().put("ok", true).put("invoice", company.receivedView(invoice))
}

/** Completed outgoing bank payments in the invoice's currency not yet linked to anything; without "all", only those of its open amount or naming it. */
private fun candidates(call: Call, company: Company, invoice: JSONObject): JSONObject {
    if (!call.can(company, "bank.read")) throw PortalError(403, "forbidden", "Za to dejanje nimate pravic.")
    val candidate = invoice.getJSONObject("candidate")
    val open = company.receivedPayment(invoice).getLong("open_cents")
    val names = listOfNotNull(candidate.optString("invoice_number"), invoice.optJSONObject("payment_details")?.optJSONObject("details")?.optString("reference"))
        .map(::plain).filter { it.isNotEmpty() }
    val items = company.bank.transactions.filter { tx ->
        tx.direction == "OUT" && tx.state == "COMPLETED" && tx.currency == candidate.optString("currency", "EUR") && tx.allocations.isEmpty() &&
            (call.body.optBoolean("all") || tx.amountCents == open || names.any { it in plain(tx.reference) || it in plain(tx.description) })
    }.sortedByDescending { it.bookedAt }.take(100).map {
        JSONObject().put("id", it.id).put("booked_on", it.bookedAt.take(10)).put("amount_cents", it.amountCents).put("currency", it.currency)
            .put("counterparty_name", it.counterpartyName).put("reference", it.reference).put("description", it.description)
    }
    return JSONObject().put("items", JSONArray(items))
}

/** bank-admin.php reconcileTransaction: links a completed bank transaction, not yet linked, to received invoices' open amounts. */
fun reconcileTransaction(call: Call): JSONObject {
    val company = call.company("bank.write")
    val tx = company.bank.transaction(call.body.getLong("transactionId"))
    if (tx.allocations.isNotEmpty() || tx.state != "COMPLETED") throw PortalError(409, "already_matched", "Bančna postavka je že povezana.")
    val allocations = call.body.getJSONArray("allocations").let { list -> (0 until list.length()).map(list::getJSONObject) }
    if (allocations.isEmpty() || allocations.sumOf { it.getLong("amountCents") } > tx.amountCents) throw PortalError(422, "invalid_allocation", "Znesek presega bančno postavko.")
    val linked = allocations.map { wanted ->
        if (wanted.optString("targetType") != "supplier_invoice" || tx.direction != "OUT") throw PortalError(422, "invalid_allocation", "Povezati je mogoče le odliv s prejetim računom.")
        val invoice = company.received.invoice(wanted.getString("targetId"))
        val amount = wanted.getLong("amountCents")
        if (amount <= 0 || amount > company.receivedPayment(invoice).getLong("open_cents")) throw PortalError(422, "invalid_allocation", "Znesek presega odprti znesek računa.")
        JSONObject().put("targetType", "supplier_invoice").put("targetId", invoice.getString("public_id"))
            .put("targetLabel", "Prejeti račun ${invoice.getJSONObject("candidate").optString("invoice_number")}").put("amountCents", amount)
    }
    tx.allocations += linked
    tx.reconciliationState = if (linked.sumOf { it.getLong("amountCents") } == tx.amountCents) "MATCHED_MANUAL" else "PARTIALLY_MATCHED"
    return JSONObject().put("ok", true).put("transaction", tx.json())
}
