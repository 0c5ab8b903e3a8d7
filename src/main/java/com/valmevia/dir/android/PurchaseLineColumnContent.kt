/*
 * Renders the editable card for one purchase document line and sends each user edit back into the
 * shared PurchaseWorkspace. Field visibility and enablement depend on the line's purpose, the
 * document kind, whether the line came from a source document, and the boot data (catalogue,
 * warehouses, counterparts, VAT registration). Each input's callback goes to a private setter.
 * Line setters pass the line index and a lambda that mutates that line's JSONObject to
 * purchaseEditorLineChange. Removing a whole line goes through workspace.edit on the document's
 * "lines" array.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONArray
import org.json.JSONObject

// Card content for a single line of the purchase document editor.
@Composable
internal fun ColumnScope.PurchaseLineColumnContent(
    index: Int,
    line: JSONObject,
    editable: Boolean,
    fromSource: Boolean,
    workspace: PurchaseWorkspace,
    original: JSONObject?,
    boot: JSONObject?,
    kind: String,
    data: JSONObject,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The heading shows the zero-based index as one-based, so index 0 is labelled "Postavka
        // 1".
        Text("Postavka ${index + 1}", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            line.text("description"),
            { purchaseEditorSetDescription(index, workspace, it) },
            Modifier.fillMaxWidth(),
            enabled = editable && !fromSource,
            label = { Text("Opis") },
        )
        // Description and purpose lock for lines taken from a source document. Item, warehouse and
        // conversion below stay editable on such lines as long as editable is true.
        ReportSelect(
            "Namen",
            line.text("purpose"),
            listOf(
                ReportChoice("expense", "Strošek"),
                ReportChoice("stock", "Blago"),
                ReportChoice("material", "Material"),
                ReportChoice("unclassified", "Nerazvrščeno"),
            ),
            editable && !fromSource,
        ) { purchaseEditorSetPurpose(index, workspace, it) }
        // The net, VAT and gross cents summary appears only when the caller passes an original
        // line to compare against.
        val lineFinancial = original
        if (lineFinancial != null) {
            Text(
                "Izvirnik: osnova ${PurchaseContract.euros(lineFinancial.long("net_cents"))} EUR · DDV ${
                    PurchaseContract.euros(lineFinancial.long("vat_cents"))
                } EUR · skupaj ${
                    PurchaseContract.euros(lineFinancial.long("gross_cents"))
                } EUR. Enota: ${lineFinancial.text("unit")}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The && binds tighter than the ||. A source line's quantity can therefore be edited only
        // when its original exists and has a blank quantity, while a non-source line depends only
        // on editable.
        OutlinedTextField(
            line.text("quantity"),
            { purchaseEditorSetQuantity(index, workspace, it) },
            Modifier.fillMaxWidth(),
            enabled = editable && (!fromSource || original != null && original.text("quantity").isBlank()),
            label = { Text("Količina") },
            singleLine = true,
        )
        OutlinedTextField(
            line.text("_cost"),
            { purchaseEditorSetCost(index, workspace, it) },
            Modifier.fillMaxWidth(),
            enabled = editable && !fromSource,
            label = { Text("Znesek") },
            singleLine = true,
        )
        // Stock and material lines, and any other purpose except "expense", need an item, a
        // warehouse and a unit conversion. Expense lines skip all of these.
        if (line.text("purpose") != "expense") {
            // A blank "Izberite" choice always comes first. When boot is null the list holds only
            // that choice, because the safe calls fall back to orEmpty.
            ReportSelect(
                "Artikel",
                line.text("item_id"),
                listOf(ReportChoice("", "Izberite")) + (boot?.getJSONArray("catalogue")?.objects().orEmpty()
                    .map {
                        ReportChoice(
                            it.text("id"),
                            "${it.text("code")} · ${it.text("name")} (${it.text("unit")})",
                        )
                    }),
                editable,
            ) { purchaseEditorSetItem(index, workspace, it) }
            ReportSelect(
                "Skladišče",
                line.text("warehouse_id"),
                listOf(ReportChoice("", "Izberite")) + (boot?.getJSONArray("warehouses")?.objects().orEmpty()
                    .map { ReportChoice(it.text("id"), "${it.text("code")} · ${it.text("name")}") }),
                editable,
            ) { purchaseEditorSetWarehouse(index, workspace, it) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A blank numerator or denominator is shown as "1". Only the displayed value
                // changes; the stored field stays blank until the user types.
                OutlinedTextField(
                    line.text("conversion_n").ifBlank { "1" },
                    { purchaseEditorSetConversionN(index, workspace, it) },
                    Modifier.weight(1f),
                    enabled = editable,
                    label = { Text("Pretvorba (števec)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    line.text("conversion_d").ifBlank { "1" },
                    { purchaseEditorSetConversionD(index, workspace, it) },
                    Modifier.weight(1f),
                    enabled = editable,
                    label = { Text("Pretvorba (imenovalec)") },
                    singleLine = true,
                )
            }
        }
        // The full VAT deduction checkbox appears only when boot reports the business as VAT
        // registered and the line comes from a source document.
        if (fromSource && boot?.bool("vatRegistered") == true) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Checkbox(
                    line.bool("full_deduction_reviewed"),
                    { purchaseEditorSetReviewed(index, workspace, it) },
                    enabled = editable,
                )
                Text("Preverjen celotni odbitek DDV", Modifier.weight(1f))
            }
        }
        // Credit and return documents refer back to a line of the original document. The stored
        // position is zero-based and is shown one-based, so a stored "2" displays as "3".
        if (setOf("credit", "return").contains(kind)) {
            OutlinedTextField(
                line.text("original_position").toIntOrNull()?.plus(1)?.toString().orEmpty(),
                { purchaseEditorSetOriginalPosition(index, workspace, it) },
                Modifier.fillMaxWidth(),
                enabled = editable,
                label = { Text("Izvirna postavka") },
                singleLine = true,
            )
            // Only credits carry a reason, which distinguishes a physical return from a price-only
            // correction.
            if (kind == "credit") {
                ReportSelect(
                    "Razlog dobropisa",
                    line.text("credit_reason"),
                    listOf(
                        ReportChoice("return", "Vračilo"),
                        ReportChoice("price", "Cena · brez fizičnega vračila"),
                    ),
                    editable,
                ) { purchaseEditorSetCreditReason(index, workspace, it) }
            }
        }
        // Counterpart lines are limited to those whose supplier_id equals the document's
        // supplier_id, so matches and allocations can only point at the same supplier.
        val counterparts = boot?.getJSONArray("counterparts")?.objects().orEmpty()
            .filter { it.long("supplier_id") == data.long("supplier_id") }
        // Counterpart lines of the given kind, labelled with their still open quantity.
        fun choices(otherKind: String): List<ReportChoice> {
            return listOf(ReportChoice("", "Izberite")) + counterparts.filter { it.text("kind") == otherKind }
                .map {
                    // The open quantity is quantity_units from the counterpart's data minus its
                    // allocated_units. For example, 10 minus 4 passes 6 to PurchaseContract.units.
                    ReportChoice(
                        it.text("id"),
                        "PUR-${it.long("document_id")} / ${it.long("position") + 1} · odprto ${
                            PurchaseContract.units(
                                it.getJSONObject("data").long("quantity_units") - it.long("allocated_units"),
                            )
                        }",
                    )
                }
        }
        if (kind == "match") {
            // A match document links one bill line and one receipt line. Each select writes its
            // own field through purchaseEditorSetMatch, using the field name from the pair.
            for ((field, otherKind) in listOf("bill_line_id" to "bill", "receipt_line_id" to "receipt")) {
                ReportSelect(
                    if (otherKind == "bill") "Postavka računa" else "Postavka prevzema",
                    line.text(field),
                    choices(otherKind),
                    editable,
                ) { purchaseEditorSetMatch(index, field, workspace, it) }
            }
        }
        // Allocations render for any kind whose line has the array. On a bill they point at
        // receipt lines; on any other kind they point at bill lines.
        line.optJSONArray("allocations")?.objects().orEmpty()
            .forEachIndexed { allocationIndex, allocation ->
                ReportSelect(
                    "Povezana postavka ${allocationIndex + 1}",
                    allocation.text("line_id"),
                    choices(if (kind == "bill") "receipt" else "bill"),
                    editable,
                ) { purchaseEditorSetAllocationLine(index, allocationIndex, workspace, it) }
                OutlinedTextField(
                    allocation.text("quantity"),
                    { purchaseEditorSetAllocationQuantity(index, allocationIndex, workspace, it) },
                    Modifier.fillMaxWidth(),
                    enabled = editable,
                    label = { Text("Količina") },
                    singleLine = true,
                )
                // Removing an allocation shifts every later allocation down one index, so the rows
                // are rebuilt on the next composition.
                TextButton({ purchaseEditorRemoveAllocation(index, allocationIndex, workspace) }, enabled = editable) { Text("Odstrani") }
            }
        // New allocations can only be added on bill or receipt documents and only for non-expense
        // lines. This matches the purposes that show item and warehouse fields.
        if (kind in setOf("bill", "receipt") && line.text("purpose") != "expense") {
            OutlinedButton({ purchaseEditorAddAllocation(index, workspace) }, enabled = editable) { Text("Dodaj") }
        }
        // Lines taken from a source document and all lines of a reversal have no remove button.
        if (!fromSource && kind != "reversal") {
            TextButton({ purchaseEditorRemoveLine(workspace, index) }, enabled = editable) { Text("Odstrani postavko") }
        }
    }
}

/**
 * Text inputs are stored as the raw typed string, with no parsing or validation, under the line's
 * field key.
 */
private fun purchaseEditorSetDescription(
    index: Int,
    workspace: PurchaseWorkspace,
    it: String,
) = purchaseEditorLineChange(workspace, index) { l -> l.put("description", it) }

private fun purchaseEditorSetPurpose(
    index: Int,
    workspace: PurchaseWorkspace,
    value: String,
) = purchaseEditorLineChange(workspace, index) { it.put("purpose", value) }

private fun purchaseEditorSetQuantity(
    index: Int,
    workspace: PurchaseWorkspace,
    it: String,
) = purchaseEditorLineChange(workspace, index) { l -> l.put("quantity", it) }

private fun purchaseEditorSetCost(
    index: Int,
    workspace: PurchaseWorkspace,
    it: String,
) = purchaseEditorLineChange(workspace, index) { l -> l.put("_cost", it) }

private fun purchaseEditorSetItem(
    index: Int,
    workspace: PurchaseWorkspace,
    value: String,
) = purchaseEditorLineChange(workspace, index) { it.put("item_id", value) }

private fun purchaseEditorSetWarehouse(
    index: Int,
    workspace: PurchaseWorkspace,
    value: String,
) = purchaseEditorLineChange(workspace, index) { it.put("warehouse_id", value) }

private fun purchaseEditorSetConversionN(
    index: Int,
    workspace: PurchaseWorkspace,
    it: String,
) = purchaseEditorLineChange(workspace, index) { l -> l.put("conversion_n", it) }

private fun purchaseEditorSetConversionD(
    index: Int,
    workspace: PurchaseWorkspace,
    it: String,
) = purchaseEditorLineChange(workspace, index) { l -> l.put("conversion_d", it) }

/**
 * The checkbox value is stored as a JSON boolean, unlike the string-valued fields.
 */
private fun purchaseEditorSetReviewed(
    index: Int,
    workspace: PurchaseWorkspace,
    checked: Boolean,
) = purchaseEditorLineChange(workspace, index) { it.put("full_deduction_reviewed", checked) }

/**
 * This reverses the display shift: typing "3" stores "2". Input that is not an integer, including
 * an empty field, stores an empty string.
 */
private fun purchaseEditorSetOriginalPosition(
    index: Int,
    workspace: PurchaseWorkspace,
    value: String,
) = purchaseEditorLineChange(workspace, index) { l ->
        l.put("original_position", value.toIntOrNull()?.minus(1)?.toString().orEmpty())
    }

private fun purchaseEditorSetCreditReason(
    index: Int,
    workspace: PurchaseWorkspace,
    value: String,
) = purchaseEditorLineChange(workspace, index) { it.put("credit_reason", value) }

private fun purchaseEditorSetMatch(
    index: Int,
    field: String,
    workspace: PurchaseWorkspace,
    value: String,
) = purchaseEditorLineChange(workspace, index) { it.put(field, value) }

private fun purchaseEditorSetAllocationLine(
    index: Int,
    allocationIndex: Int,
    workspace: PurchaseWorkspace,
    value: String,
) = purchaseEditorLineChange(workspace, index) {
        // getJSONArray throws if the line has no "allocations" key. This row is only rendered from
        // an existing array, so the index normally refers to a present entry.
        it.getJSONArray("allocations").getJSONObject(allocationIndex).put("line_id", value)
    }

private fun purchaseEditorSetAllocationQuantity(
    index: Int,
    allocationIndex: Int,
    workspace: PurchaseWorkspace,
    value: String,
) = purchaseEditorLineChange(workspace, index) {
        it.getJSONArray("allocations").getJSONObject(allocationIndex).put("quantity", value)
    }

private fun purchaseEditorRemoveAllocation(
    index: Int,
    allocationIndex: Int,
    workspace: PurchaseWorkspace,
) = purchaseEditorLineChange(workspace, index) {
        // The remaining allocations are collected without the one at allocationIndex and written
        // back as a new JSONArray under the same key.
        val jsonArray: JSONArray = it.getJSONArray("allocations")
        val filtered = jsonArray.objects().filterIndexed { itemIndex, _ -> itemIndex != allocationIndex }
        it.put(
            "allocations",
            JSONArray(
                filtered,
            ),
        )
    }

private fun purchaseEditorAddAllocation(
    index: Int,
    workspace: PurchaseWorkspace,
) = purchaseEditorLineChange(workspace, index) {
        // A missing array is created on first add. JSONArray.put appends in place and returns the
        // same array, so the stub {line_id:"", quantity:""} ends up last.
        val jsonArray: JSONArray? = it.optJSONArray("allocations")
        it.put(
            "allocations",
            (jsonArray ?: JSONArray()).put(JSONObject().put("line_id", "").put("quantity", "")),
        )
    }

/**
 * This edits the whole document rather than a single line, because it replaces the "lines" array.
 * Lines after index move down one position, which renumbers their headings.
 */
private fun purchaseEditorRemoveLine(
    workspace: PurchaseWorkspace,
    index: Int,
) = workspace.edit {
        val jsonArray: JSONArray = it.getJSONArray("lines")
        val filtered = jsonArray.objects().filterIndexed { lineIndex, _ -> lineIndex != index }
        it.put("lines", JSONArray(filtered))
    }
