/*
 * Checks and normalises purchase documents (supplier bills, stock receipts, credits, returns,
 * matches and reversals) sent to and received from a portal. freshEditor builds an editable JSON
 * object, and prepare validates a deep copy of it into typed values: integer ids, cents and exact
 * decimal quantity strings. document, bootstrap and page check server responses for shape, owning
 * company and ledger balance before they are used. The lookup maps supply the allowed keys and
 * their Slovenian labels, and error turns server refusal codes into messages.
 */
package com.valmevia.dir.android

import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object PurchaseContract {
    /**
     * The keys are the only document kinds prepare, document and page accept; the values are
     * display labels, and the linked map keeps their order.
     */
    val kinds = linkedMapOf("bill" to "Dobaviteljev račun", "receipt" to "Prevzem zaloge", "credit" to "Dobropis dobavitelja", "return" to "Vračilo zaloge", "match" to "Povezava računa in prevzema", "reversal" to "Razveljavitev")
    val states = mapOf("draft" to "Osnutek", "approved" to "Pregledan", "posted" to "Knjižen", "cancelled" to "Preklican")
    /**
     * prepare requires every key to have a code in the editor's accounts object; freshEditor
     * defaults each code to its own key.
     */
    val accounts = linkedMapOf("expense" to "Stroški", "inventory" to "Zaloga blaga", "material_inventory" to "Zaloga materiala", "payable" to "Obveznost do dobavitelja", "input_vat" to "Vstopni DDV", "awaiting_receipt" to "Račun pred prevzemom", "unbilled_receipt" to "Prevzem brez računa", "returns_clearing" to "Vračila", "credit_clearing" to "Cenovni dobropisi")
    val writes = setOf("save", "approve", "post", "cancel", "reopen", "exportToLedger")

    // Serialises JSON with sorted object keys so that equal content always yields the same text.
    fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        // Both Kotlin null and JSONObject.NULL print as null; numbers and booleans fall through to
        // toString.
        null, JSONObject.NULL -> "null"
        else -> value.toString()
    }

    /**
     * The value is read with get, so a missing key throws, and it passes through toString, so both
     * 42 and "42" pass while "4.0" fails. With the default range of 1 to Int.MAX_VALUE, 0 is
     * rejected.
     */
    fun integer(value: JSONObject, key: String, min: Long = 1, max: Long = Int.MAX_VALUE.toLong()): Long = value.get(key).toString().toLongOrNull()
        ?.takeIf { it in min..max } ?: throw IllegalArgumentException("Neveljavno celo število: $key.")

    /**
     * A comma is read as the decimal point, so "12,5" becomes 1250 cents. The pattern allows ten
     * integer digits, but the range check caps the amount at 100,000,000,000 cents
     * (1,000,000,000.00).
     */
    fun money(text: String): Long {
        val clean = text.trim().replace(',', '.')
        require(clean.matches(Regex("""[0-9]{1,10}(?:\.[0-9]{1,2})?"""))) { "Znesek mora imeti največ dve decimalki." }
        val cents = BigDecimal(clean).movePointRight(2).longValueExact()
        require(cents in 0..100_000_000_000L) { "Znesek je previsok." }
        return cents
    }

    /**
     * Returns the normalised text rather than a number so the exact decimal is kept; zero, such as
     * "0,000", fails the signum check.
     */
    fun quantity(text: String): String {
        val clean = text.trim().replace(',', '.')
        require(clean.matches(Regex("""[0-9]{1,10}(?:\.[0-9]{1,6})?""")) && BigDecimal(clean).signum() > 0) { "Količina: pozitivno število z največ šestimi decimalkami." }
        return clean
    }

    /**
     * Trailing zeros do not count toward the limit, so "1.250000" passes (scale 2) while "1.00001"
     * fails.
     */
    fun stockUnits(text: String): String {
        val clean = quantity(text)
        require(BigDecimal(clean).stripTrailingZeros().scale() <= 4) { "Povezava uporablja največ štiri decimalke." }
        return clean
    }

    /**
     * The value is in ten-thousandths: 12500 gives "1.25". euros treats its value as cents, so
     * 1250 gives "12.50".
     */
    fun units(value: Long): String = BigDecimal.valueOf(value, 4).stripTrailingZeros().toPlainString()

    fun euros(value: Long): String = BigDecimal.valueOf(value, 2).toPlainString()

    /**
     * The date uses the same zone as prepare's future-date check. supplier_id starts as an empty
     * string, so prepare fails until a supplier is set.
     */
    fun freshEditor(kind: String = "bill") = JSONObject().put("kind", kind).put("supplier_id", "").put("external_ref", "").put("document_date", LocalDate.now(ZoneId.of("Europe/Ljubljana")).toString()).put("accounts", JSONObject().also { out -> accounts.keys.forEach { out.put(it, it) } }).put("lines", JSONArray()).put("source_reviewed", false)

    fun prepare(editor: JSONObject): JSONObject {
        // Copies via a text round-trip so that normalising and removing _cost never change the
        // caller's editor.
        val outcome = JSONObject(editor.toString())
        require(outcome.text("kind") in kinds)
        outcome.put("supplier_id", integer(outcome, "supplier_id"))
        val date = outcome.text("document_date")
        // The pattern checks the shape only; an impossible calendar date fails the require too.
        require(date.matches(Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""")) && runCatching { LocalDate.parse(date) }.getOrNull()?.isAfter(LocalDate.now(ZoneId.of("Europe/Ljubljana"))) == false) { "Datum mora biti veljaven in ne sme biti v prihodnosti." }
        require(outcome.text("external_ref").isNotBlank() && outcome.text("external_ref").length <= 200) { "Vnesite referenco dokumenta." }
        val entries = outcome.getJSONObject("accounts")
        // Keys not in accounts are left unchecked.
        accounts.keys.forEach { require(entries.text(it).isNotBlank() && entries.text(it).length <= 192) { "Preverite oznako konta: ${accounts[it]}." } }
        if (outcome.text("kind") in setOf("bill", "credit")) {
            // The round-trip comparison demands the lowercase hyphenated form, so uppercase text
            // fails. Any exception, including a missing key, counts as false.
            require(try { UUID.fromString(outcome.text("source_public_id")).toString() == outcome.text("source_public_id") } catch (_: Throwable) { false }) { "Izberite izvirnik dobavitelja." }
            // Revision 0 is allowed here, unlike the default minimum of 1.
            outcome.put("source_revision", integer(outcome, "source_revision", 0))
        }
        // These optional ids are converted only when present. For credits, returns and reversals,
        // original_id is then required.
        listOf("original_id", "corrected_from_id").forEach { if (outcome.has(it)) outcome.put(it, integer(outcome, it)) }
        if (outcome.text("kind") in setOf("credit", "return", "reversal")) require(outcome.has("original_id")) { "Izberite prvotni dokument." }
        val lines = outcome.getJSONArray("lines")
        require(lines.length() in 1..500) { "Dodajte vsaj eno postavko (največ 500)." }
        for (i in 0 until lines.length()) {
            val line = lines.getJSONObject(i)
            // Reversal lines are kept as sent but still count toward the limit of 1 to 500 lines.
            if (outcome.text("kind") == "reversal") continue
            require(line.text("purpose") in setOf("expense", "stock", "material")) { "Najprej razvrstite izvirnik na portalu." }
            // A typed _cost text takes priority over cost_cents and is removed after conversion;
            // both paths share the range from 0 to 100,000,000,000 cents.
            line.put("quantity", quantity(line.text("quantity"))).put("cost_cents", if (line.has("_cost")) money(line.getString("_cost")) else integer(line, "cost_cents", 0, 100_000_000_000L)).remove("_cost")
            if (line.text("purpose") != "expense") {
                listOf("item_id", "warehouse_id").forEach { line.put(it, integer(line, it)) }
                // The conversion numerator and denominator are each limited to 1 to 1,000,000.
                listOf("conversion_n", "conversion_d").forEach { line.put(it, integer(line, it, 1, 1_000_000)) }
            }
            // Positions 0 to 499 match the 500-line limit.
            if (outcome.text("kind") in setOf("credit", "return")) line.put("original_position", integer(line, "original_position", 0, 499))
            if (outcome.text("kind") == "match") listOf("bill_line_id", "receipt_line_id").forEach { line.put(it, integer(line, it)) }
            // Allocations are optional. Each allocation's quantity is limited to four decimals, as
            // stockUnits requires.
            line.optJSONArray("allocations")?.objects()?.forEach { allocation ->
                allocation.put("line_id", integer(allocation, "line_id"))
                allocation.put("quantity", stockUnits(allocation.text("quantity")))
            }
        }
        return outcome
    }

    /**
     * When expectedId is null, only the company is checked.
     */
    fun document(root: JSONObject, company: Long, expectedId: Long? = null): JSONObject {
        require(root.opt("ok") == true)
        val value = root.getJSONObject("document")
        require(integer(value, "org_id") == company && (expectedId == null || integer(value, "id") == expectedId)) { "Dokument pripada drugemu podjetju ali številki." }
        // These calls only assert that each field exists with the right type; a missing or
        // mistyped field throws.
        integer(value, "id")
        integer(value, "revision")
        require(value.text("kind") in kinds && value.text("state") in states)
        value.getJSONObject("data")
        value.getJSONArray("lines")
        value.getJSONArray("entries")
        value.getJSONArray("history")
        value.getJSONArray("allocations")
        value.getJSONArray("related")
        val plan = value.getJSONObject("snapshot").getJSONObject("plan")
        val debit = integer(plan, "debit_cents", 0, 100_000_000_000L)
        val credit = integer(plan, "credit_cents", 0, 100_000_000_000L)
        // The declared totals must match each other, and the entries must add up to them. For
        // example, debit entries of 1000 and 250 against a credit of 1250 pass with both totals at
        // 1250.
        require(debit == credit) { "Pregled podknjige ni uravnotežen." }
        var debitSeen = 0L
        var creditSeen = 0L
        // Math.addExact throws ArithmeticException instead of wrapping on overflow. Any side other
        // than debit or credit is rejected.
        plan.getJSONArray("entries").objects().forEach { entry -> val cents = integer(entry, "cents", 0, 100_000_000_000L); require(entry.text("side") in setOf("debit", "credit") && entry.text("account_code").isNotBlank()); if (entry.text("side") == "debit") debitSeen = Math.addExact(debitSeen, cents) else creditSeen = Math.addExact(creditSeen, cents) }
        require(debitSeen == debit && creditSeen == credit) { "Vsota knjižb ni potrjena." }
        plan.getJSONArray("movements")
        return value
    }

    fun bootstrap(root: JSONObject): JSONObject {
        require(root.opt("ok") == true)
        listOf("items", "suppliers", "catalogue", "warehouses", "sources", "counterparts").forEach { root.getJSONArray(it) }
        // The flags must be real booleans; the string "true" fails.
        listOf("canPrepare", "canPost", "vatRegistered").forEach { require(root.opt(it) is Boolean) }
        // Reuses the list-page checks on the same items array.
        page(root)
        return root
    }

    fun page(root: JSONObject): JSONObject {
        require(root.opt("ok") == true)
        // nextCursor must be present. A null cursor marks the last page; any other value must be a
        // positive integer.
        require(root.has("nextCursor"))
        root.getJSONArray("items").objects().forEach { item -> integer(item, "id"); require(item.text("state") in states && item.text("kind") in kinds) }
        if (!root.isNull("nextCursor")) integer(root, "nextCursor")
        return root
    }

    /**
     * Several codes share one message. Unknown codes get a generic message that includes the raw
     * code.
     */
    fun error(code: String): String = when (code) {
        "account_mapping_required" -> "Preverite zahtevane analitične oznake kontov za ta dokument."
        "unsupported_cost_precision", "unsupported_quantity_precision" -> "Vrednosti ali pretvorbe ni mogoče natančno izraziti. Samodejno zaokroževanje ni dovoljeno."
        "return_cost_changed", "stock_refusal" -> "Vračilo ni dovoljeno zaradi količine ali pregledane vrednosti zaloge."
        "unauthenticated", "org_changed", "request_actor_changed", "forbidden" -> "Prijava, podjetje ali dovoljenja so se spremenila. Vnos ostaja vezan na prvotnega uporabnika in podjetje."
        "active_warehouse_required", "module_required", "tracked_item_required" -> "Preverite pravice za zalogo, aktiven sledljivi artikel in aktivno skladišče."
        "supplier_company_mismatch", "supplier_review_required" -> "Preverite aktivnega dobavitelja, njegovo davčno številko in podjetje na izvirniku."
        "revision_conflict", "review_changed", "source_changed" -> "Dokument ali izvirnik se je spremenil. Vnos ostaja ohranjen; ponovno preberite in preglejte podatke."
        "reverse_dependent_matching_first", "reverse_dependent_corrections_first" -> "Najprej razveljavite odvisne povezave, dobropise ali vračila."
        "invalid_original", "original_mapping_mismatch", "correction_exceeds_original" -> "Preverite prvotni dokument ter preostale količine in vrednosti popravka."
        "allocation_exceeds_available", "allocation_mapping_or_capacity_mismatch", "allocation_mapping_or_cost_mismatch" -> "Preverite razpoložljivo količino, artikel, skladišče, namen in natančno ceno povezave."
        "classification_required" -> "Najprej razvrstite vse postavke izvirnika na portalu."
        "vat_review_required", "source_review_required" -> "Potrdite pregled izvirnika in pravice do odbitka DDV."
        "request_conflict" -> "Identiteta zahtevka pripada drugemu vnosu. Ohranite zahtevek in preverite njegov izid; novega ne pošiljajte."
        "duplicate_document" -> "Dokument že obstaja. Poiščite ga po referenci ali PUR številki."
        "unsupported_purchase_region" -> "Podprti so pregledani domači dobaviteljevi računi v EUR."
        else -> "Portal je zavrnil zahtevo ($code). Vnos ostaja ohranjen."
    }
}
