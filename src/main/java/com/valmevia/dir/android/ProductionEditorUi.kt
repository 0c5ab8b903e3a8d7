/*
 * Edits production recipes (bills of materials) and production orders as server-side portal
 * drafts, and checks a recipe's availability and cost. Form fields start from the saved "saveBom"
 * and "saveOrder" drafts and survive recreation through rememberSaveable. The recipe and warehouse
 * lists come from DirApi and are reloaded whenever the portal readback generation moves past the
 * one last loaded. Every edit clears the shown availability and cost, and validation refuses to
 * proceed until the lists have been reloaded for the current generation.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ProductionEditorScreen(state: DirState, model: DirViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val view = LocalView.current
    val portalTransport = LocalPortalTransport.current
    // The API client is rebuilt only when the context, the organisation id or the portal transport
    // changes.
    val api = remember(context, state.session?.org?.id, portalTransport) { DirApi(context, state.session?.org?.id, portalTransport) }
    val scope = rememberCoroutineScope()
    val canWrite = state.session?.capabilities.orEmpty().contains("production.write")
    val bomDraft = portalDraft(state, "production-admin.php", "saveBom")
    val orderDraft = portalDraft(state, "production-admin.php", "saveOrder")
    var recipes by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var warehouses by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // An id of "0" stands for a new recipe, and the recipe picker offers it as its "new" entry.
    var id by rememberSaveable { mutableStateOf((bomDraft?.text("id").orEmpty().ifBlank { "0" })) }
    // The warehouse comes from the recipe draft, then the order draft, and is "0" when neither has
    // one.
    var warehouseId by rememberSaveable { mutableStateOf(bomDraft?.text("warehouseId").orEmpty().ifBlank { orderDraft?.text("warehouseId").orEmpty().ifBlank { "0" } }) }
    var itemId by rememberSaveable { mutableStateOf((bomDraft?.text("itemId").orEmpty().ifBlank { "0" })) }
    var name by rememberSaveable { mutableStateOf(bomDraft?.text("name").orEmpty()) }
    var outputQty by rememberSaveable { mutableStateOf((bomDraft?.text("outputQty").orEmpty().ifBlank { "1" })) }
    var qty by rememberSaveable { mutableStateOf((orderDraft?.text("qty").orEmpty().ifBlank { "1" })) }
    // Recipe lines are kept across recreation as a JSON array string.
    var lines by rememberSaveable(stateSaver = Saver(
        save = { org.json.JSONArray(it).toString() },
        restore = { text -> org.json.JSONArray(text).objects() }
    )) {
        mutableStateOf(bomDraft?.optJSONArray("lines")?.objects().orEmpty())
    }
    var active by rememberSaveable { mutableStateOf(bomDraft?.bool("active") ?: true) }
    var cost by remember { mutableStateOf<JSONObject?>(null) }
    var availability by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Starts at -1 to record that no reload has finished yet; after a reload it holds the readback
    // generation that reload saw.
    var readbackSeen by remember { mutableLongStateOf(-1L) }
    var error by remember { mutableStateOf<String?>(null) }
    var draftNote by remember { mutableStateOf("") }

    // Numeric ids are sent as Long, so a non-numeric id, item or warehouse string throws here; a
    // decimal comma in the output quantity becomes a dot, so "2,5" is sent as "2.5".
    fun bomPayload() = JSONObject()
        .put("id", id.toLong()).put("itemId", itemId.toLong()).put("name", name)
        .put("outputQty", outputQty.replace(',', '.')).put("active", active)
        .put("warehouseId", warehouseId.toLong())
        .put("lines", JSONArray().also { array -> lines.forEach { array.put(it) } })
    // Called on every edit, so availability and cost shown always belong to the current inputs.
    fun clearResults() { cost = null; availability = null }
    // Converts a typed waste percentage to basis points; unparseable text counts as 0.
    fun wasteBps(text: String) = ((text.replace(',', '.').toDoubleOrNull() ?: 0.0) * 100).roundToLong().coerceIn(0L, 100_000L)
    // Runs one request at a time: a call is dropped while another is busy or the state is loading.
    // Cancellation is rethrown so the coroutine still ends normally; any other exception becomes
    // the shown error and clears both results, and busy is always reset in finally.
    fun request(block: suspend () -> Unit) {
        if (busy || state.loading) return
        busy = true; error = null
        scope.launch {
            try { block() } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
                error = cause.message; cost = null; availability = null
            } finally { busy = false }
        }
    }
    // Both lists are fetched before any state is assigned, so a failure in either leaves the lists
    // and readbackSeen unchanged, and the next generation change retries.
    suspend fun reload() {
        val json = api.productionRequest("boms")
        val newRecipes = json.getJSONArray("items").objects()
        val newWarehouses = api.stockRequest("warehouses").getJSONArray("items").objects()
        recipes = newRecipes; warehouses = newWarehouses; readbackSeen = state.portalReadbackGeneration
    }
    // Reload the register whenever the portal reports a newer readback generation.
    LaunchedEffect(state.session?.org?.id, state.portalReadbackGeneration, state.loading) {
        // Restarts when the organisation, the readback generation or the loading flag changes,
        // waits for a running request to end, and reloads only when the generation differs from
        // the one already loaded.
        snapshotFlow { busy }.first { !it }
        if (!state.loading && readbackSeen != state.portalReadbackGeneration) request { reload() }
    }
    // Checks in order: the lists must match the current generation, a product and at least one
    // line must be chosen, the output and line quantities must be positive, and waste must lie
    // between 0 and 100000 basis points, which is 0 to 1000 %.
    fun validate() {
        check(readbackSeen == state.portalReadbackGeneration) { "Najprej osvežite register." }
        require(itemId != "0" && lines.isNotEmpty()) { "Izberite izdelek in sestavine." }
        PortalInput.positiveQuantity(outputQty)
        lines.forEach { line ->
            require(line.long("itemId") > 0L); PortalInput.positiveQuantity(line.text("quantity"))
            require(line.long("wasteBps") in 0..100_000L) { "Odpadek mora biti med 0 in 1000 %." }
        }
    }
    // The 100 dp bottom padding keeps the last card scrollable above anything overlaid at the
    // screen bottom.
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp, 14.dp, 18.dp, 100.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Normativi", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
            Text("Osnutek se shrani na strežniku. Strojna potrditev predloži shranjene identifikatorje s portalom.", color = PzbMuted); state.portalFeedback("production-admin.php")?.let { PortalFeedbackCard(it) }
        FormCard("Normativ na strežniku") {
            PzbPicker("Normativ", recipes, id, { id = it; clearResults() }, "+ Nov normativ", { it.text("name") }, enabled = canWrite, findFieldLabel = "Išči normativ")
            WarehousePicker(warehouses, warehouseId, canWrite) { warehouseId = it; clearResults() }
            // Services and packages cannot be produced, so they are left out of the product
            // choices.
            PzbPicker("Izdelek", state.items.filter { it.text("kind") !in setOf("service", "package") }, itemId, { itemId = it; clearResults() }, "Izberite izdelek", { it.text("name") }, enabled = canWrite, findFieldLabel = "Išči izdelek")
            RequiredTextField(name, { name = it; clearResults() }, "Normativ", enabled = canWrite)
            RequiredTextField(outputQty, { outputQty = it; clearResults() }, "Količina proizvoda ena", enabled = canWrite, keyboardType = KeyboardType.Decimal)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("Aktiven", Modifier.weight(1f)); Switch(active, { active = it; clearResults() }, enabled = canWrite) }
            // Saving goes through the view model rather than request, so it does not set busy
            // here. Clearing resets only the id, name and lines, and keeps the warehouse, product,
            // output quantity and active flag.
            TwoButtons("Shrani osnutek", "Počisti novo", !busy && !state.loading && canWrite, busy, "shrani normativ", { model.saveProductionPortalDraft("saveBom", bomPayload(), "Normativ je shranjen na strežniku.", null) }, { id = "0"; name = ""; lines = emptyList(); clearResults() })
        }
        FormCard("Sestavine") {
            // The picker's value stays "0", so it works only as an adder. Each pick appends a line
            // with quantity "1" and waste 0. It offers only materials and intermediates, and never
            // the product being made.
            PzbPicker("Sestavina", state.items.filter { it.text("id") != itemId && it.text("kind") in setOf("material", "intermediate") }, "0", { id ->
                lines = lines + JSONObject().put("itemId", id.toLong()).put("quantity", "1").put("wasteBps", 0); clearResults()
            }, "+ Dodaj sestavino", { it.text("name") }, enabled = canWrite, searchable = true, findFieldLabel = "Išči sestavino")
            // Lines are edited and removed by list index, so each callback rewrites the whole list,
            // with a new object for the edited line, to trigger recomposition.
            lines.forEachIndexed { index, line ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PzbPicker("${index + 1}. sestavina", state.items.filter { it.text("kind") in setOf("material", "intermediate") }, line.long("itemId").toString(), { selected -> lines = lines.mapIndexed { i, item -> if (i == index) JSONObject(item.toString()).put("itemId", selected.toLong()) else item }; clearResults() }, displayText = { it.text("name") }, enabled = canWrite, searchable = true, findFieldLabel = "Išči sestavino")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        RequiredTextField(line.text("quantity"), { value -> lines = lines.mapIndexed { i, item -> if (i == index) JSONObject(item.toString()).put("quantity", value) else item }; clearResults() }, "Količina", Modifier.weight(1f), enabled = canWrite, keyboardType = KeyboardType.Decimal)
                        // Waste is stored in basis points and shown as a percent. Typing "12,5"
                        // gives 12.5 × 100 = 1250 bps, and the field keeps the text as typed. Unparseable
                        // text counts as 0, and values above 1000 % are capped at 100000.
                        var wasteText by remember { mutableStateOf((line.long("wasteBps") / 100.0).toString()) }
                        RequiredTextField(if (wasteBps(wasteText) == line.long("wasteBps")) wasteText else (line.long("wasteBps") / 100.0).toString(), { value -> wasteText = value; lines = lines.mapIndexed { i, item -> if (i == index) JSONObject(item.toString()).put("wasteBps", wasteBps(value)) else item }; clearResults() }, "Odpadek %", Modifier.weight(1f), enabled = canWrite, keyboardType = KeyboardType.Decimal)
                        // Removes only the line at this index, so duplicate ingredients on other
                        // lines stay.
                        Button({ lines = lines.filterIndexed { i, _ -> i != index }; clearResults() }, enabled = canWrite) { RemoveGlyph() }
                    }
                }
            }
        }
        FormCard("Potrdi izdelavo") {
            RequiredTextField(qty, { qty = it; clearResults() }, "Količina za potrditev", enabled = canWrite, keyboardType = KeyboardType.Decimal)
            RequiredTextField(draftNote, { draftNote = it }, "Opomba osnutka", enabled = canWrite)
            // The order draft stores the recipe id as bomId, after the same validation as the
            // availability check. Validation runs outside request, so its failures are caught
            // into error directly here.
            TwoButtons("Shrani osnutek naloga", "Preveri razpoložljivost", !busy && !state.loading && canWrite, false, "izdelava je potrjena na strežniku", { try { validate(); model.createProductionOrderPortalDraft(JSONObject().put("bomId", id.toLong()).put("warehouseId", warehouseId.toLong()).put("qty", qty.replace(',', '.')).put("note", draftNote), "Osnutek naloga je shranjen", null) } catch (cause: Exception) { error = cause.message } }, { request {
                validate()
                // Rejects a quantity whose basis-point value is not finite before any server call.
                PortalInput.finite(Money.bps(qty), "Količina")
                // Availability is fetched before cost, so if that call fails, cost is never
                // requested and both results stay cleared.
                availability = api.productionRequest("availability", JSONObject().put("bomId", id.toLong()).put("warehouseId", warehouseId.toLong()).put("qty", qty.replace(',', '.'))).let { if (it.bool("available")) "OK" else "Ni dovolj" }
                cost = api.productionRequest("estimate-cost", JSONObject().put("bomId", id.toLong()).put("qty", qty.replace(',', '.')))
                error = null
            } })
            // A dash is shown until a check succeeds or after any edit clears the results.
            Text("Razpoložljivost: ${availability ?: "-"}"); Text("Trošek: ${cost?.text("unit_cost") ?: "-"} na enoto; skupaj ${cost?.text("total_cost") ?: "-"}")
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        } }
    }
}
