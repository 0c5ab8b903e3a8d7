/*
 * Renders an editor for invoice settings and saves them when the user confirms. Most fields edit
 * the shared valueState directly: each change replaces the whole InvoiceSettings with a copy that
 * has one property changed. The default due days and VAT are edited as raw text in separate
 * states, but the numbers used for validation and saving arrive already parsed as due and vat.
 * Content must be called from a ColumnScope; its button calls confirm, which hands the merged
 * settings to save only when both numbers are present.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Every value is held and passed in by the caller; the class keeps no state of its own. The three
 * MutableState parameters are written on every keystroke or toggle. due and vat are read only from
 * what was passed in when the class was built, so the text states have no effect on validation
 * until the caller builds it again with new parsed values.
 */
internal class InvoiceSettingsEditorColumnContent(
    private val description: String,
    private val valueState: MutableState<InvoiceSettings>,
    private val location: String,
    private val enabled: Boolean,
    private val due: Int?,
    private val vat: Int?,
    private val save: (InvoiceSettings) -> Unit,
    private val title: String,
    private val dueTextState: MutableState<String>,
    private val rawDirtyState: MutableState<Boolean>,
    private val vatTextState: MutableState<String>,
    private val buttonLabel: String
) {
    /**
     * Merges the parsed due days and VAT into the current settings and passes the copy to save. If
     * either value is null it does nothing, so save is never called with partial numbers. The
     * parameters shadow the fields of the same name; the button passes the fields.
     */
    fun confirm(due: Int?, vat: Int?) {
        if (due != null && vat != null) save(
            valueState.value.copy(
                invoiceDefaultDueDays = due,
                invoiceDefaultVatBps = vat
            )
        )
    }


    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title takes weight 1f, so a long title wraps and the badge keeps its width
                // at the right. The badge gets a flag that is true only when location equals
                // "Telefon".
                Text(
                    title,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium
                ); Spacer(Modifier.width(8.dp)); DataLocationBadge(
                location,
                location == "Telefon"
            )
            }
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Each edit replaces valueState with a copy rather than changing the object, which
            // assigns a new value to the MutableState and so triggers recomposition.
            EditField("Naziv izdajatelja", valueState.value.sellerName, enabled) { valueState.value = valueState.value.copy( sellerName = it ) }
            EditField("Naslov", valueState.value.sellerAddress, enabled) { valueState.value = valueState.value.copy( sellerAddress = it ) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                EditField("Pošta", valueState.value.sellerPostal, enabled, Modifier.weight(0.7f)) { valueState.value = valueState.value.copy( sellerPostal = it ) }
                EditField("Kraj", valueState.value.sellerCity, enabled, Modifier.weight(1.3f)) { valueState.value = valueState.value.copy( sellerCity = it ) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                EditField("Davčna št.", valueState.value.sellerTaxNo, enabled, Modifier.weight(1f)) { valueState.value = valueState.value.copy( sellerTaxNo = it ) }
                EditField("ID za DDV", valueState.value.sellerVatId, enabled, Modifier.weight(1f)) { valueState.value = valueState.value.copy( sellerVatId = it ) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) { Switch(checked = valueState.value.sellerVatRegistered, onCheckedChange = { valueState.value = valueState.value.copy( sellerVatRegistered = it ) }, enabled = enabled); Spacer(Modifier.width(10.dp)); Text("Zavezanec za DDV") }
            EditField("TRR (IBAN)", valueState.value.sellerIban, enabled) { valueState.value = valueState.value.copy( sellerIban = it ) }
            // The stock and numbering options below are shown only when location is exactly
            // "Portal". In any other location they keep their current values and cannot be edited.
            if (location == "Portal") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = valueState.value.stockEnforceErrors,
                        onCheckedChange = { valueState.value = valueState.value.copy(stockEnforceErrors = it) },
                        enabled = enabled
                    )
                    Text("Napaka zaloge blokira izdajo računa", Modifier.weight(1f))
                }
                // The helper text follows the current stockEnforceErrors value and changes as soon
                // as the switch above is toggled.
                Text(
                    if (valueState.value.stockEnforceErrors)
                        "Portal zavrne izdajo ob manjkajoči zalogi."
                    else
                        "Portal lahko izda račun s čakajočim knjiženjem zaloge. Negativna zaloga ostane prepovedana.",
                    style = MaterialTheme.typography.bodySmall
                )
                ReportSelect(
                    "Metoda vrednotenja zalog",
                    valueState.value.stockCostMethod,
                    listOf(
                        ReportChoice("fifo", "FIFO"),
                        ReportChoice("lifo", "LIFO"),
                        ReportChoice("avg", "Povprečna cena")
                    ),
                    enabled
                ) { valueState.value = valueState.value.copy(stockCostMethod = it) }
                // A stored "year_sequence" is shown selected as "year". It is only written back as
                // "year" if the user picks an option; until then the stored value stays
                // "year_sequence".
                ReportSelect(
                    "Oblika številke računa",
                    // the older "year_sequence" value is shown as "year"
                    if (valueState.value.invoiceNumberFormat == "year_sequence") "year" else valueState.value.invoiceNumberFormat,
                    listOf(
                        ReportChoice("furs", "FURS"),
                        ReportChoice("year", "Leto / zaporedje"),
                        ReportChoice("yearPremise", "Leto / prostor"),
                        ReportChoice("yearPremiseNo", "Leto / številka prostora"),
                        ReportChoice("numeric", "Številčna")
                    ),
                    enabled
                ) { valueState.value = valueState.value.copy(invoiceNumberFormat = it) }
                // The stored Int is converted to a string for the selector and back with toInt.
                // Only "2" and "4" can be chosen, so toInt always receives one of these.
                ReportSelect(
                    "Mesta za leto",
                    valueState.value.invoiceYearDigits.toString(),
                    listOf(
                        ReportChoice("2", "2"),
                        ReportChoice("4", "4")
                    ),
                    enabled
                ) { valueState.value = valueState.value.copy(invoiceYearDigits = it.toInt()) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Typing changes only the raw text and sets rawDirtyState to true. It does not
                // change valueState or the due and vat passed to this instance.
                EditField("Privzeti rok (dni)", dueTextState.value, enabled, Modifier.weight(1f), KeyboardType.Number) { dueTextState.value = it; rawDirtyState.value = true }
                // The VAT field also requires sellerVatRegistered where the other fields receive
                // enabled, and the exemption note below requires its negation. While enabled, one
                // of the two follows the VAT switch one way and the other the opposite way.
                EditField("Privzeti DDV %", vatTextState.value, enabled && valueState.value.sellerVatRegistered, Modifier.weight(1f), KeyboardType.Decimal) { vatTextState.value = it; rawDirtyState.value = true }
            }
            EditField(
                "Klavzula brez DDV",
                valueState.value.sellerVatExemptNote,
                enabled && !valueState.value.sellerVatRegistered,
                minLines = 2
            ) { valueState.value = valueState.value.copy( sellerVatExemptNote = it ) }
            EditField(
                "Noga dokumenta",
                valueState.value.invoiceFooterNote,
                enabled,
                minLines = 2
            ) { value -> valueState.value = valueState.value.copy( invoiceFooterNote = value ) }
            // The error line appears whenever either parsed value is null, which here is the only
            // sign that the input was rejected.
            if (due == null || vat == null) Text("Vnesite veljaven rok (0–365) in DDV (0–100 %, največ dve decimalki).", color = MaterialTheme.colorScheme.error)
            // The button needs all of these: enabled is true, the seller name is not blank, and
            // both parsed values are present. For example, with the name "" or with vat null the
            // button is disabled, so confirm always gets non-null values from this path.
            Button({
                confirm( due, vat )
            }, Modifier.fillMaxWidth(), enabled = enabled && valueState.value.sellerName.isNotBlank() && due != null && vat != null) { Text(buttonLabel) }
        }
    }
}
