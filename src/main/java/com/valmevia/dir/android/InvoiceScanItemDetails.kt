/*
 * Renders a collapsible block of extra invoice data inside a lazy list item, driven entirely by
 * the shared InvoiceScanUiArgs it wraps. A button flips Args.showDetails, and only while that flag
 * is true does the body appear: editable header and money fields, followed by read-only VAT
 * breakdown rows and per-field evidence taken from the parsed data object. Money edits go back
 * through Args.edit as a full serialized JSON string.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@JvmInline
value class InvoiceScanItemDetails(val Args: InvoiceScanUiArgs) : InvoiceScanSectionItems {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        TextButton(onClick = { Args.showDetails.value = !Args.showDetails.value }) {
            Text(if (Args.showDetails.value) "Skrij dodatne podatke" else "Naslovi, datumi, plačilni in drugi podatki")
        }
        if (Args.showDetails.value) {
            Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            ) {
                // Each schema entry destructures into a JSON key and its label, and every text
                // field also receives the current dataText.
                InvoiceExtractionSchema.extraHeaders.forEach { (key, label) ->
                    ScanTextField(Args.data, key, label, Args.editable, Args.edit, Args.dataText.value)
                }
                InvoiceExtractionSchema.extraMoney.forEach { (key, label) ->
                    ScanDecimalField(Args.data.opt(key), label, Args.editable, Modifier.fillMaxWidth()) {
                        // The edit starts from a fresh parse of dataText, not from Args.data, and
                        // put replaces any existing value under the key before the whole object is
                        // serialized and handed to Args.edit.
                        Args.edit(
                            JSONObject(Args.dataText.value).put(key, it).toString(),
                        )
                    }
                }
                Text("Surovi prebrani podatki so ohranjeni na telefonu. Manjkajoči podatki niso privzete vrednosti.")
                // If vat_breakdown is absent, orEmpty gives an empty list, so no rows are drawn.
                Args.data.optJSONArray("vat_breakdown")?.objects().orEmpty().forEach {
                    Text("DDV ${it.text("vat_rate_basis_points")} b.t. · osnova ${it.text("net_cents")} centov · DDV ${it.text("vat_cents")} centov · ${it.text("tax_category")}")
                }
                // At most the first 500 evidence entries are shown, which limits how many Text
                // items one expansion creates.
                Args.data.optJSONArray("field_evidence")?.objects().orEmpty().take(500).forEach {
                    Text(
                        "${it.text("path")} · ${it.text("origin")} · ${it.text("confidence")}\n${it.text("source_text")}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
