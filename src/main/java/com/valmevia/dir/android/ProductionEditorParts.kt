/*
 * The form parts that the Normativi editor (ProductionEditorScreen) is built from: a titled card,
 * a picker over JSON rows (optionally with a search field), the warehouse picker, a text field
 * that marks an empty value, a pair of buttons whose actions may refuse with a message, the
 * remove glyph, the portal's feedback for an endpoint, and the catalogue as JSON rows
 * (state.items) with the item kinds the editor filters on.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** The colour of secondary text. */
val PzbMuted = Color(0xFF5F6368)

/** The catalogue as the editor's pickers read it: id, code, name, unit and kind. */
internal val DirState.items: List<JSONObject>
    get() = catalogue.filter { it.active }.map {
        JSONObject().put("id", it.id).put("code", it.code).put("name", it.name).put("unit", it.unit).put("kind", it.kind)
    }

/** The last refusal of the module that [endpoint] serves, as the view model recorded it. */
internal fun DirState.portalFeedback(endpoint: String): String? = when (endpoint) {
    "production-admin.php" -> moduleErrors["Proizvodnja"]
    else -> null
}

@Composable
internal fun PortalFeedbackCard(text: String) = ElevatedCard(Modifier.fillMaxWidth()) {
    Text(text, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
}

/** Quantities and amounts in basis points (1 = 0.0001); text that is no number gives NaN. */
object Money {
    fun bps(value: String): Double = (value.replace(',', '.').toDoubleOrNull() ?: Double.NaN) * 10_000
}

/** Refuses a value that is not a finite number. */
fun PortalInput.finite(value: Double, label: String): Double {
    require(value.isFinite()) { "$label ni veljavno število." }
    return value
}

@Composable
internal fun FormCard(title: String, content: @Composable () -> Unit) = ElevatedCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

/**
 * Picks one of [options] by its id; [placeholder] is the entry with the value "0". Picking the
 * value already chosen changes nothing. With [searchable], a field narrows the options by text.
 */
@Composable
internal fun PzbPicker(
    label: String,
    options: List<JSONObject>,
    value: String,
    onSelect: (String) -> Unit,
    placeholder: String? = null,
    displayText: (JSONObject) -> String = { it.text("name") },
    enabled: Boolean = true,
    searchable: Boolean = false,
    findFieldLabel: String = label,
) = Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    var query by remember { mutableStateOf("") }
    if (searchable) OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(findFieldLabel) })
    val shown = options.filter { query.isBlank() || displayText(it).contains(query.trim(), ignoreCase = true) || it.text("id") == value }
    val choices = listOfNotNull(placeholder?.let { ReportChoice("0", it) }) + shown.map { ReportChoice(it.text("id"), displayText(it)) }
    ReportSelect(label, value, choices, enabled) { if (it != value) onSelect(it) }
}

@Composable
internal fun WarehousePicker(warehouses: List<JSONObject>, value: String, enabled: Boolean, onSelect: (String) -> Unit) =
    PzbPicker("Skladišče", warehouses.filter { !it.has("active") || it.bool("active") }, value, onSelect, "Izberite skladišče",
        { "${it.text("code")} · ${it.text("name")}" }, enabled = enabled)

@Composable
internal fun RequiredTextField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
) = OutlinedTextField(
    value, onChange, modifier, enabled = enabled, label = { Text(label) }, isError = value.isBlank(),
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType), singleLine = true,
)

/**
 * Two actions side by side; while [busy] a progress bar described by [busyLabel] shows. An action
 * that refuses (throws) leaves its message under the buttons.
 */
@Composable
internal fun TwoButtons(
    first: String,
    second: String,
    enabled: Boolean,
    busy: Boolean,
    busyLabel: String,
    onFirst: () -> Unit,
    onSecond: () -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    var refusal by remember { mutableStateOf<String?>(null) }
    fun run(action: () -> Unit) {
        refusal = null
        try { action() } catch (e: IllegalArgumentException) { refusal = e.message } catch (e: IllegalStateException) { refusal = e.message }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ run(onFirst) }, enabled = enabled) { Text(first) }
        OutlinedButton({ run(onSecond) }, enabled = enabled) { Text(second) }
    }
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().semantics { contentDescription = busyLabel })
    refusal?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
internal fun RemoveGlyph() = Icon(Icons.Default.Close, "Odstrani")
