/*
 * Renders a recipe editor and production planner inside a lazy list item. Every form value lives
 * in a caller-owned MutableState, so it survives recomposition and the caller shares it. Choosing
 * a recipe fills the name, output, quantity, active flag and ingredient lines from the API, then
 * records a canonical snapshot. Almost every edit clears the cost and availability results.
 * Refresh, recipe loading, cost preview, save, planning and production all go through request with
 * the same busy, error, cost and availability states. The planning block appears only while the
 * current payload still matches that snapshot.
 */
package com.valmevia.dir.android

import android.view.View
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.math.BigDecimal
import java.util.UUID

/**
 * writable gates every editing control and the save and produce buttons. busyState disables all
 * inputs. A warehouse value of "0" disables cost preview, planning and production.
 */
@Composable
internal fun LazyItemScope.ProductionEditorItem(
 state: DirState, scope: CoroutineScope, api: DirApi,
 warehouseState: MutableState<String>, selectedState: MutableState<String>,
 outputState: MutableState<String>, nameState: MutableState<String>,
 outputQtyState: MutableState<String>, linesState: MutableState<List<JSONObject>>,
 activeState: MutableState<Boolean>, writable: Boolean,
 plannedQtyState: MutableState<String>, vm: DirViewModel,
 busyState: MutableState<Boolean>, errorState: MutableState<String?>,
 recipesState: MutableState<List<JSONObject>>,
 warehousesState: MutableState<List<JSONObject>>,
 readbackSeenState: MutableLongState,
 costState: MutableState<JSONObject?>,
 availabilityState: MutableState<String?>,
 savedSnapshotState: MutableState<String?>, view: View,
) {
 // Reloads recipes, warehouses and the audit read-back marker.
 fun refreshRequest() = suspend {
  // Reruns after each save, so the recipe and warehouse pickers show new entries.
  val data = api.get("/api/v1/bootstrap")
  recipesState.value = data.getJSONArray("recipes").objects(); warehousesState.value = data.getJSONArray("warehouses").objects()
  // The marker stored here is what produceRequestAction passes to chargeProduction, so a refresh
  // should come before recording production.
  readbackSeenState.longValue = data.long("lastAuditReadbackSeenId")
 }
 // Each action returns a suspend lambda, so callers write planRequestAction()(): the first call
 // builds the lambda and the second runs it inside request.
 fun planRequestAction() = suspend {
  val quantity = integer(plannedQtyState.value, "Načrtovana količina")
  // The plan block shows only for a selected recipe, and its button needs a warehouse other than
  // "0", so both toLong calls get real ids from the pickers.
  val preflight = api.post("/api/v1/production/plan", JSONObject().put("recipeId", selectedState.value.toLong()).put("warehouseId", warehouseState.value.toLong()).put("plannedQuantity", quantity))
  // If producible is false, the message reports the size of the shortages array. For example,
  // three entries give "3 manjkov".
  availabilityState.value = if (preflight.getBoolean("producible")) "Izdelava je mogoča. Raba sestavin se pri dejanski izvedbi izračuna po FIFO naborih." else "Sestavine za $quantity enot niso dovolj razpoložljive: ${preflight.getJSONArray("shortages").length()} manjkov"
 }
 fun produceRequestAction() = suspend {
  // Ids go through as picker strings, and the planned quantity goes through integer.
  vm.chargeProduction(readbackSeenState.longValue, selectedState.value, warehouseState.value, integer(plannedQtyState.value, "Načrtovana količina"))
 }
 Text("Recepture in načrtovanje", style = MaterialTheme.typography.headlineSmall)
 if (busyState.value) LinearProgressIndicator(Modifier.fillMaxWidth())
 errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
 OutlinedButton({ request(state, scope, busyState, errorState, costState, availabilityState) { refreshRequest()() } }, enabled = !busyState.value) { Label("Osveži recepturo") }
 // The "0" choice is the placeholder. Changing the warehouse clears cost and availability, because
 // both were computed for the old warehouse.
 ReportSelect("Skladišče", warehouseState.value, listOf(ReportChoice("0", "Izberite")) + warehousesState.value.map { ReportChoice(it.long("id").toString(), "${it.text("code")} · ${it.text("name")}") }, !busyState.value) { warehouseState.value = it; costState.value = null; availabilityState.value = null }
 // Id "0" loads an empty JSONObject, which resets the name and sets output quantity to "1.00".
 // Otherwise the recipe is fetched. Each line is deep-copied through toString and given a uiKey:
 // its saved id, or "saved-index-itemId" when the id is blank. For example, the third line with
 // item 17 gets "saved-2-17".
 ReportSelect("Receptura", selectedState.value, listOf(ReportChoice("0", "Nova receptura")) + recipesState.value.map { ReportChoice(it.long("id").toString(), "${it.text("itemName")} · ${it.text("name")}") }, !busyState.value) { id -> request(state, scope, busyState, errorState, costState, availabilityState) { (if (id == "0") JSONObject() else api.get("/api/v1/recipes/$id")).let { recipe -> selectedState.value = id; outputState.value = recipe.long("outputItemId").toString(); if (id == "0") { nameState.value = ""; outputQtyState.value = "1.00" } else { nameState.value = recipe.text("name"); outputQtyState.value = recipe.optString("outputQuantity", "1.00") }; activeState.value = recipe.optBoolean("active", true); linesState.value = (recipe.optJSONArray("lines")?.let(::objects) ?: emptyList()).mapIndexed { index, ingredient -> JSONObject(ingredient.toString()).put("quantity", ingredient.text("quantity")).put("wasteBps", ingredient.long("wasteBps")).put("uiKey", ingredient.text("id").ifBlank { "saved-$index-${ingredient.long("itemId")}" }) } }
  costState.value = null; availabilityState.value = null
  // The snapshot is taken after selectedState is set, because payload reads it. A freshly loaded
  // recipe therefore already counts as saved, and planning appears immediately.
  savedSnapshotState.value = PortalEvents.canonical(payload(selectedState, outputState, nameState, outputQtyState, activeState, warehouseState, linesState)) } }
 // Name, output item and output quantity edits all discard cost and availability results.
 OutlinedTextField(nameState.value, { nameState.value = it; costState.value = null; availabilityState.value = null }, Modifier.fillMaxWidth(), enabled = writable && !busyState.value, label = { Text("Ime recepture") })
 ReportSelect("Izhodni izdelek", outputState.value, listOf(ReportChoice("0", "Izberite")) + state.catalogue.map { ReportChoice(it.id.toString(), it.name) }, writable && !busyState.value) { outputState.value = it; costState.value = null; availabilityState.value = null }
 OutlinedTextField(outputQtyState.value, { outputQtyState.value = it; costState.value = null; availabilityState.value = null }, Modifier.fillMaxWidth(), enabled = writable && !busyState.value, label = { Text("Količina izhoda") })
 // Toggling the active flag leaves the cost and availability results in place.
 Row(verticalAlignment = Alignment.Top) { Checkbox(activeState.value, { activeState.value = it }, enabled = writable && !busyState.value); Text("Receptura je aktivna") }
 // Keying by uiKey keeps each line's field state attached to its line when an earlier line is
 // removed. Quantity edits copy the captured ingredient and turn "1,5" into "1.5". Waste is stored
 // in basis points and shown with two decimals: 125 shows as "1.25". Input "2,5" becomes 250. Text
 // that cannot be parsed, or that has more than two decimals (for example 2.555, which makes
 // longValueExact throw), is ignored, so the field keeps showing the old value.
 linesState.value.forEachIndexed { index, ingredient -> key(ingredient.text("uiKey")) { val item = state.catalogue.firstOrNull { it.id == ingredient.long("itemId") }; Text(item?.name ?: "Artikel #${ingredient.long("itemId")}"); OutlinedTextField(ingredient.text("quantity"), { linesState.value = linesState.value.mapIndexed { changedIndex, changed -> if (changedIndex == index) JSONObject(ingredient.toString()).put("quantity", it.replace(',', '.')) else changed }; costState.value = null; availabilityState.value = null }, Modifier.fillMaxWidth(), enabled = writable && !busyState.value, label = { Label("Količina sestavine ${index + 1}") }); OutlinedTextField(BigDecimal.valueOf(ingredient.long("wasteBps"), 2).toPlainString(), { value -> runCatching { BigDecimal(value.replace(',', '.')).movePointRight(2).longValueExact() }.getOrNull()?.let { parsed -> linesState.value = linesState.value.mapIndexed { changedIndex, changed -> if (changedIndex == index) JSONObject(ingredient.toString()).put("wasteBps", parsed) else changed }; costState.value = null; availabilityState.value = null } }, Modifier.fillMaxWidth(), enabled = writable && !busyState.value, label = { Label("Odpad ingredience v odstotkih, sestavina ${index + 1}") }); TextButton({ linesState.value = linesState.value.filterIndexed { changedIndex, _ -> changedIndex != index }; costState.value = null; availabilityState.value = null; view.announceForAccessibility("Odstranjena sestavina ${index + 1}") }, enabled = writable && !busyState.value) { Label("Odstrani sestavino ${index + 1}") } } }
 // The current output item is left out of the choices. The empty value is the placeholder and adds
 // nothing. New lines get quantity "1", zero waste and a random UUID key, which never takes the
 // saved-index form.
 ReportSelect("Dodaj sestavino", "", listOf(ReportChoice("", "Izberite artikel")) + state.catalogue.filter { it.id.toString() != outputState.value }.map { ReportChoice(it.id.toString(), it.name) }, writable && !busyState.value) { if (it.isNotEmpty()) { linesState.value = linesState.value + JSONObject().put("itemId", it.toLong()).put("quantity", "1").put("wasteBps", 0).put("uiKey", UUID.randomUUID().toString()); costState.value = null; availabilityState.value = null } }
 // Posts the unsaved payload, so the cost of the edits can be checked without persisting them.
 Button({ request(state, scope, busyState, errorState, costState, availabilityState) { costState.value = api.post("/api/v1/recipes/cost-preview", payload(selectedState, outputState, nameState, outputQtyState, activeState, warehouseState, linesState)) } }, enabled = !busyState.value && warehouseState.value != "0") { Label("Preveri strošek brez shranjevanja") }
 // Amounts arrive in cents and are formatted by eur for both the batch total and each line.
 costState.value?.let { preview -> Text("Strošek: ${eur(preview.long("batchCents"))} · na enoto ${eur(preview.long("unitCents"))}"); (preview.optJSONArray("lines")?.let(::objects) ?: emptyList()).forEach { Text("${it.text("itemName")} · ${it.text("quantity")} · ${eur(it.long("costCents"))}") } }
 // A new recipe posts to the collection path and then adopts the returned id. That id must be set
 // before the snapshot is taken, because payload includes selectedState. Otherwise the snapshot
 // would never match and planning would stay hidden.
 if (writable) Button({ request(state, scope, busyState, errorState, costState, availabilityState) { val saved = api.post(if (selectedState.value == "0") "/api/v1/recipes/" else "/api/v1/recipes/${selectedState.value}", payload(selectedState, outputState, nameState, outputQtyState, activeState, warehouseState, linesState)); if (selectedState.value == "0") selectedState.value = saved.long("id").toString(); refreshRequest()(); savedSnapshotState.value = PortalEvents.canonical(payload(selectedState, outputState, nameState, outputQtyState, activeState, warehouseState, linesState)) } }, enabled = !busyState.value) { Label("Shrani recepturo") }
 // Planning is offered only for a saved recipe without unsaved edits.
 if (selectedState.value != "0" && savedSnapshotState.value == PortalEvents.canonical(payload(selectedState, outputState, nameState, outputQtyState, activeState, warehouseState, linesState))) { HorizontalDivider(); Text("Načrtovanje izdelave", style = MaterialTheme.typography.titleLarge); OutlinedTextField(plannedQtyState.value, { plannedQtyState.value = it; availabilityState.value = null }, Modifier.fillMaxWidth(), enabled = !busyState.value, label = { Text("Načrtovana količina") }); OutlinedButton({ request(state, scope, busyState, errorState, costState, availabilityState) { planRequestAction()() } }, enabled = !busyState.value && warehouseState.value != "0") { Label("Preveri razpoložljivost sestavin") }; availabilityState.value?.let { Text(it) }; if (writable) Button({ request(state, scope, busyState, errorState, costState, availabilityState) { produceRequestAction()() } }, enabled = !busyState.value && warehouseState.value != "0") { Label("Zabeleži izvedbo in porabi sestavine") } }
}
/**
 * Thin wrapper so button and field labels share one Text call.
 */
@Composable
private fun Label(value: String) = Text(value)
