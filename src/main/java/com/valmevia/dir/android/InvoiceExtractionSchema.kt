/*
 * Builds the JSON Schema that invoice extraction output must follow, and checks the extra fields
 * of a returned document. schema() puts the scan contract strings and extra header keys in as
 * strings and the money totals as nullable integers. It adds arrays for lines, layout labels, VAT
 * breakdown, source pages and field evidence, then wraps the root with obj so every property is
 * required and no others are allowed. validateExtras applies the version, size and evidence rules
 * to a result and throws IllegalArgumentException at the first rule broken.
 */
package com.valmevia.dir.android

import org.json.JSONArray
import org.json.JSONObject

object InvoiceExtractionSchema {
    const val VERSION = 2
    fun string() = JSONObject().put("type", "string")
    /**
     * Allows only integers or null, so cent amounts must be whole numbers and an unknown value is
     * sent as null, not left out.
     */
    fun number() = JSONObject().put("type", JSONArray(listOf("integer", "null")))
    /**
     * Lists every property as required, sorted by key, and forbids extra ones; for example,
     * properties {b, a} give required [a, b].
     */
    fun obj(p: JSONObject) = JSONObject().put("type", "object").put("properties", p).put("required", JSONArray(p.keys().asSequence().sorted().toList())).put("additionalProperties", false)
    fun array(item: JSONObject) = JSONObject().put("type", "array").put("items", item)

    /**
     * linkedMapOf keeps insertion order, so iterating the keys or labels follows this listing.
     */
    val extraHeaders = linkedMapOf(
        "supplier_vat_id" to "ID za DDV dobavitelja", "supplier_address" to "Naslov dobavitelja", "supplier_postal_code" to "Poštna številka dobavitelja",
        "supplier_city" to "Kraj dobavitelja", "supplier_country" to "Država dobavitelja", "buyer_name" to "Ime prejemnika",
        "buyer_vat_id" to "ID za DDV prejemnika", "buyer_address" to "Naslov prejemnika", "buyer_postal_code" to "Poštna številka prejemnika",
        "buyer_city" to "Kraj prejemnika", "buyer_country" to "Država prejemnika", "service_date" to "Datum storitve",
        "service_from" to "Storitev od", "service_to" to "Storitev do", "delivery_date" to "Datum dobave",
        "bic" to "BIC", "beneficiary" to "Prejemnik nakazila", "payment_purpose" to "Namen plačila",
        "order_reference" to "Naročilo", "contract_reference" to "Pogodba", "delivery_reference" to "Dobavnica", "notes" to "Opombe", "legal_text" to "Pravno besedilo")

    val extraMoney = linkedMapOf(
        "document_discount_cents" to "Popust dokumenta", "document_charge_cents" to "Stroški dokumenta",
        "rounding_cents" to "Zaokrožitev", "payable_cents" to "Za plačilo")

    val lineStrings = listOf("description", "quantity", "unit", "evidence", "product_code", "unit_price", "discount_percent", "tax_category", "source_text")

    fun schema(): JSONObject {
        val root = JSONObject()
        (InvoiceScanContract.strings + extraHeaders.keys).distinct().forEach { root.put(it, string()) }
        (listOf("net_cents", "vat_cents", "gross_cents") + extraMoney.keys).forEach { root.put(it, number()) }
        val line = JSONObject()
        lineStrings.forEach { line.put(it, string()) }
        listOf("net_cents", "vat_cents", "gross_cents", "vat_rate_basis_points", "discount_cents", "source_page").forEach { line.put(it, number()) }
        root.put("lines", array(obj(line)))
        root.put("layout_labels", array(string()))
        root.put("vat_breakdown", array(obj(JSONObject().put("tax_category", string()).put("vat_rate_basis_points", number()).put("net_cents", number()).put("vat_cents", number()).put("gross_cents", number()))))
        root.put("source_pages", array(obj(JSONObject().put("page", JSONObject().put("type", "integer")).put("text", string()))))
        root.put("field_evidence", array(obj(JSONObject().put("path", string()).put("source_text", string()).put("confidence", JSONObject().put("type", JSONArray(listOf("number", "null")))).put("origin", JSONObject().put("type", "string").put("enum", JSONArray(listOf("extracted", "calculated", "defaulted", "manual", "unknown")))).put("source_page", number()))))
        // The enum allows only VERSION, so a conforming output must carry
        // extraction_schema_version 2.
        root.put("extraction_schema_version", JSONObject().put("type", "integer").put("enum", JSONArray(listOf(VERSION))))
        return obj(root)
    }

    fun validateExtras(d: JSONObject) {
        require(!d.has("extraction_schema_version") || d.get("extraction_schema_version") == VERSION)
        // Each extra header, if present, must be a String of at most 24,000 characters, so a JSON
        // null here fails.
        extraHeaders.keys.forEach { require(!d.has(it) || (d.get(it) is String && d.getString(it).length <= 24_000)) }
        extraMoney.keys.forEach { if (d.has(it) && !d.isNull(it)) InvoiceScanContract.signedCents(d, it) }
        // field_evidence may hold up to 10,000 entries and the other two arrays up to 500. Arrays
        // that are absent pass.
        listOf("source_pages", "field_evidence", "vat_breakdown").forEach { require(!d.has(it) || d.getJSONArray(it).length() <= if (it == "field_evidence") 10_000 else 500) }
        d.optJSONArray("field_evidence")?.objects().orEmpty().forEach {
            require(it.text("path").startsWith("/") && it.text("path").length <= 512 && it.text("source_text").length <= 24_000)
            require(it.text("origin") in setOf("extracted", "calculated", "defaulted", "manual", "unknown"))
            // A null confidence passes; otherwise it must be a Number within 0.0 to 1.0 inclusive.
            if (!it.isNull("confidence")) require(it.get("confidence") is Number && it.getDouble("confidence") in 0.0..1.0)
        }
        // Unlike the optional arrays above, lines is read with getJSONArray, so a document without
        // it throws JSONException rather than IllegalArgumentException.
        d.getJSONArray("lines").objects().forEach { line ->
            lineStrings.forEach { require(!line.has(it) || (line.get(it) is String && line.getString(it).length <= 24_000)) }
            // discount_cents and source_page go through the same signedCents call as the extra
            // money totals, and only when they are present and not null.
            listOf("discount_cents", "source_page").forEach { if (line.has(it) && !line.isNull(it)) InvoiceScanContract.signedCents(line, it) }
        }
    }
}
