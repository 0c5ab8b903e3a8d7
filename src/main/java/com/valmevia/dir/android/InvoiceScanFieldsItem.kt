/*
 * Lays out an invoice's scanned values as a column of labelled inputs, reading each one from data
 * by its JSON key. Each text input gets the key, a label, the editable flag, edit and the current
 * text of dataText. The amount fields and the document type build their own updates. Each of those
 * updates parses dataText.value again, sets one key and hands the whole object to edit as text, so
 * earlier changes not yet reflected in data are kept.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Editable fields of a scanned invoice. Every change is handed to [edit] as the complete
 * JSON text of the invoice data.
 */
@Composable
internal fun LazyItemScope.InvoiceScanFieldsItem(
    data: JSONObject,
    editable: Boolean,
    dataText: MutableState<String>,
    edit: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ScanTextField(data, "supplier_name", "Dobavitelj", editable, edit, dataText.value)
        // Both fields carry weight 1, so they split the row's width equally after the 8 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ScanTextField(
                data,
                "supplier_tax_id",
                "Davčna dobavitelja",
                editable,
                edit,
                dataText.value,
                Modifier.weight(1f),
            )
            ScanTextField(
                data,
                "invoice_number",
                "Številka računa",
                editable,
                edit,
                dataText.value,
                Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ScanTextField(
                data,
                "issue_date",
                "Datum (LLLL-MM-DD)",
                editable,
                edit,
                dataText.value,
                Modifier.weight(1f),
            )
            ScanTextField(
                data,
                "due_date",
                "Rok plačila",
                editable,
                edit,
                dataText.value,
                Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The three amount keys share one row; each gets its own label followed by a currency
            // suffix.
            for ((key, label) in listOf("net_cents" to "Osnova", "vat_cents" to "DDV", "gross_cents" to "Skupaj")) {
                // With org.json, opt yields null when the key is absent, so a missing amount
                // reaches the decimal field as null instead of throwing.
                val value = data.opt(key)
                // Amounts are labelled with the currency read from the image, or a hint when none was read
                val currency = if (data.text("currency") == "EUR") {
                    "$label €"
                } else {
                    "$label ${data.text("currency").ifBlank { "valuta ni prebrana" }}"
                }
                // With currency "EUR" the first label reads "Osnova €", with "USD" it reads
                // "Osnova USD", and with a blank currency it reads "Osnova valuta ni prebrana".
                // The callback parses dataText.value rather than data, and JSONObject throws
                // JSONException if that text is not valid JSON.
                ScanDecimalField(
                    value,
                    currency,
                    editable,
                    Modifier.weight(1f),
                ) { newValue ->
                    edit(JSONObject(dataText.value).put(key, newValue).toString())
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // IBAN's weight of 1.4 against 1 for the reference gives it 1.4/2.4 of the row, about
            // 58 percent.
            ScanTextField(
                data,
                "iban",
                "IBAN",
                editable,
                edit,
                dataText.value,
                Modifier.weight(1.4f),
            )
            ScanTextField(
                data,
                "payment_reference",
                "Sklic",
                editable,
                edit,
                dataText.value,
                Modifier.weight(1f),
            )
        }
        // The amount labels above read this same currency key, so they show whatever currency
        // value data holds.
        ScanTextField(data, "currency", "Valuta (prebrana s slike)", editable, edit, dataText.value)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ScanTextField(
                data,
                "buyer_tax_id",
                "Davčna prejemnika",
                editable,
                edit,
                dataText.value,
                Modifier.weight(1f),
            )
            val documentType = data.text("document_type")
            // The stored values are invoice and credit_note. The chosen one is written under
            // document_type into a fresh parse of dataText.value.
            val options = listOf(ReportChoice("invoice", "Račun"), ReportChoice("credit_note", "Dobropis"))
            ReportSelect(
                "Vrsta",
                documentType,
                options,
                editable,
                Modifier.weight(1f),
            ) { type ->
                edit(JSONObject(dataText.value).put("document_type", type).toString())
            }
        }
    }
}
