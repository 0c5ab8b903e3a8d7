/*
 * Holds the defaults used when issuing an invoice: bank accounts, the fiscal confirmation flag,
 * receipt read and write permissions, and how bank accounts are shown. parse builds an instance
 * from a portal JSON object and then rejects it unless both the bankAccounts and fiscalConfirm
 * keys are present. inheritedBankLabel turns the accounts and display mode into a label for the
 * screen.
 */
package com.valmevia.dir.android

import org.json.JSONObject

data class InvoiceDefaults(
    val bankAccounts: List<InvoiceBankAccount> = emptyList(),
    val fiscalConfirm: Boolean = true,
    val receiptsReadable: Boolean = false,
    val receiptsWritable: Boolean = false,
    val bankAccountDisplay: String = "default"
) {
    val inheritedBankLabel: String
        get() {
            // Joins the IBANs of every account flagged default with ", ". In mode "all" any such
            // IBANs are appended after the portal-wide text. In other modes an empty join falls
            // back to the portal-chosen wording.
            val defaults = bankAccounts.filter { it.isDefault }.joinToString { it.iban }
            return if (bankAccountDisplay == "all") {
                "Vsi označeni računi (portal)" + if (defaults.isBlank()) "" else "; privzeti: $defaults"
            } else if (defaults.isBlank()) "Privzeti račun podjetja (določi portal)" else "Privzeti račun: $defaults"
        }

    companion object {
        fun parse(j: JSONObject): InvoiceDefaults {
            val banks = j.optJSONArray("bankAccounts")?.objects().orEmpty().map {
                InvoiceBankAccount(it.long("id"), it.text("label").ifBlank { it.text("name") }, it.text("iban"), it.bool("isDefault"))
            }
            val defaults = InvoiceDefaults(
                bankAccounts = banks,
                fiscalConfirm = !j.has("fiscalConfirm") || j.bool("fiscalConfirm"),
                receiptsReadable = j.optJSONObject("receiptContract")?.bool("readable") == true,
                receiptsWritable = j.optJSONObject("receiptContract")?.bool("writable") == true,
                bankAccountDisplay = j.text("bankAccountDisplay").ifBlank { "default" })
            // The check runs only after the instance is built, so an incomplete payload still
            // throws IllegalArgumentException and is never returned.
            require(j.has("bankAccounts") && j.has("fiscalConfirm")) { "Privzetih podatkov računa ni mogoče prebrati. Osvežite podatke pred izdajo." }
            return defaults
        }
    }
}
