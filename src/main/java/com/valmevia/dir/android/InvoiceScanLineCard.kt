/*
 * Renders one invoice line from a scanned invoice as a card of input fields, enabled only when
 * `editable` is true. Each field shows a value read from `line`, and every change goes through
 * `putLineValue`. That function patches the same key of `lines[index]` inside the JSON held in
 * `dataText` and passes the whole new text to `editInvoiceScan`, together with `store`, `selected`
 * and `error`.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun InvoiceScanLineCard(
    line: JSONObject,
    dataText: MutableState<String>,
    index: Int,
    selected: MutableState<String>,
    store: InvoiceScanStore,
    editable: Boolean,
    error: MutableState<String>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Fields display what `line` holds, but edits are written to `dataText`, so the shown text
        // changes only once the caller passes in an updated `line`.
        OutlinedTextField(line.opt("description")?.toString().orEmpty(), {
            putLineValue(index, dataText, selected, store, error, "description", it)
        }, Modifier.fillMaxWidth(), enabled = editable, label = { Text("Opis postavke ${index + 1}") })
        OutlinedTextField(line.text("product_code"), {
            putLineValue(index, dataText, selected, store, error, "product_code", it)
        }, Modifier.fillMaxWidth(), enabled = editable, label = { Text("Šifra artikla (neobvezno)") })
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Quantity and unit are written back as the raw strings from the text fields, not as
            // parsed numbers.
            OutlinedTextField(line.opt("quantity")?.toString().orEmpty(), {
                putLineValue(index, dataText, selected, store, error, "quantity", it)
            }, Modifier.weight(1f), enabled = editable, label = { Text("Količina") }, singleLine = true)
            OutlinedTextField(line.opt("unit")?.toString().orEmpty(), {
                putLineValue(index, dataText, selected, store, error, "unit", it)
            }, Modifier.weight(1f), enabled = editable, label = { Text("Enota") }, singleLine = true)
            // The VAT rate is passed to `ScanDecimalField` as the raw `opt` value, so a missing
            // key arrives there as null.
            ScanDecimalField(
                line.opt("vat_rate_basis_points"),
                "DDV %",
                editable,
                Modifier.weight(1f),
            ) {
                putLineValue(index, dataText, selected, store, error, "vat_rate_basis_points", it)
            }
        }
        OutlinedTextField(line.text("unit_price"), {
            putLineValue(index, dataText, selected, store, error, "unit_price", it)
        }, Modifier.fillMaxWidth(), enabled = editable, label = { Text("Cena brez DDV") })
        OutlinedTextField(line.text("discount_percent"), {
            putLineValue(index, dataText, selected, store, error, "discount_percent", it)
        }, Modifier.fillMaxWidth(), enabled = editable, label = { Text("Popust %") })
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The three amount fields are built in one loop. Each reads and writes the same key,
            // so adding a pair here adds both its display and its edit path.
            listOf(
                "net_cents" to "Osnova",
                "vat_cents" to "DDV",
                "gross_cents" to "Skupaj",
            ).forEach { (key, label) ->
                ScanDecimalField(
                    line.opt(key),
                    label,
                    editable,
                    Modifier.weight(1f),
                ) {
                    putLineValue(index, dataText, selected, store, error, key, it)
                }
            }
        }
    }
}

// Writes one field of the line at [index] into the edited JSON and hands the result on.
private fun putLineValue(
    index: Int,
    dataText: MutableState<String>,
    selected: MutableState<String>,
    store: InvoiceScanStore,
    error: MutableState<String>,
    key: String,
    value: Any?,
) {
    // Parsing the latest `dataText` on every edit keeps earlier changes to other fields and lines.
    // It requires valid JSON with a `lines` array that has an object at `index`, otherwise
    // org.json throws `JSONException` out of the field callback.
    val root = JSONObject(dataText.value)
    // With org.json, putting a null value removes the key from the line instead of storing a null.
    root.getJSONArray("lines").getJSONObject(index).put(key, value)
    // The whole document is serialized again, so `editInvoiceScan` always receives the complete
    // invoice text and never only the changed line.
    editInvoiceScan(store, selected, dataText, error, root.toString())
}
