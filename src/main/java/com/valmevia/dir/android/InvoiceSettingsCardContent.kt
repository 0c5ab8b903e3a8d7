/*
 * Renders an invoice-settings form as a controlled editor: every field edit builds a new
 * InvoiceSettings with copy and passes it to onValue, so the caller holds the state and must pass
 * the updated value back in. Due days and VAT are edited as raw text through onDueText and
 * onVatText, and the caller supplies the parsed results as due and vat, where null marks input
 * that did not parse. Saving merges those parsed numbers into value and hands the result to
 * onSave. The stock and invoice-numbering options appear only when location is "Portal".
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Each change lambda copies from the value of the current composition, so the caller must store
 * every onValue result and recompose before the next edit; otherwise the next edit starts from the
 * stale value and drops the earlier change. The enabled flag gates the switches, the selectors and
 * the save button, while most text fields pass true.
 */
@Composable
internal fun ColumnScope.InvoiceSettingsCardContent(
    title: String,
    description: String,
    location: String,
    value: InvoiceSettings,
    dueText: String,
    vatText: String,
    enabled: Boolean,
    buttonLabel: String,
    due: Int?,
    vat: Int?,
    onValue: (InvoiceSettings) -> Unit,
    onDueText: (String) -> Unit,
    onVatText: (String) -> Unit,
    onRawDirty: (Boolean) -> Unit,
    onSave: (InvoiceSettings) -> Unit
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The title's weight(1f) takes whatever width the spacer and badge leave. The badge's
        // second argument is true only when location is exactly "Telefon".
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            DataLocationBadge(location, location == "Telefon")
        }
        Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant)
        EditField(
            label = "Naziv izdajatelja",
            value = value.sellerName,
            enabled = true,
            onValueChange = { onValue(value.copy(sellerName = it)) }
        )
        EditField(
            label = "Naslov",
            value = value.sellerAddress,
            enabled = true,
            onValueChange = { onValue(value.copy(sellerAddress = it)) }
        )
        // The weights 0.7 and 1.3 split the row's width 35 % to 65 % between the postal code and
        // the city.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            EditField(
                label = "Pošta",
                value = value.sellerPostal,
                enabled = true,
                modifier = Modifier.weight(0.7f),
                onValueChange = { onValue(value.copy(sellerPostal = it)) }
            )
            EditField(
                label = "Kraj",
                value = value.sellerCity,
                enabled = true,
                modifier = Modifier.weight(1.3f),
                onValueChange = { onValue(value.copy(sellerCity = it)) }
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            EditField(
                label = "Davčna št.",
                value = value.sellerTaxNo,
                enabled = true,
                modifier = Modifier.weight(1f),
                onValueChange = { onValue(value.copy(sellerTaxNo = it)) }
            )
            EditField(
                label = "ID za DDV",
                value = value.sellerVatId,
                enabled = true,
                modifier = Modifier.weight(1f),
                onValueChange = { onValue(value.copy(sellerVatId = it)) }
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Switch(
                checked = value.sellerVatRegistered,
                onCheckedChange = { onValue(value.copy(sellerVatRegistered = it)) },
                enabled = enabled
            )
            Spacer(Modifier.width(10.dp))
            Text("Zavezanec za DDV")
        }
        EditField(
            label = "TRR (IBAN)",
            value = value.sellerIban,
            enabled = true,
            onValueChange = { onValue(value.copy(sellerIban = it)) }
        )
        // This is an exact string match, so any other location hides the stock and numbering
        // options.
        if (location == "Portal") {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Switch(
                    checked = value.stockEnforceErrors,
                    onCheckedChange = { onValue(value.copy(stockEnforceErrors = it)) },
                    enabled = enabled
                )
                Text(
                    text = "Napaka zaloge blokira izdajo računa",
                    modifier = Modifier.weight(1f)
                )
            }
            // The explanation follows the switch: true shows the rejection text and false shows
            // the pending-posting text.
            Text(
                text = if (value.stockEnforceErrors) {
                    "Portal zavrne izdajo ob manjkajoči zalogi."
                } else {
                    "Portal lahko izda račun s čakajočim knjiženjem zaloge. Negativna zaloga ostane prepovedana."
                },
                style = MaterialTheme.typography.bodySmall
            )
            ReportSelect(
                label = "Metoda vrednotenja zalog",
                value = value.stockCostMethod,
                choices = listOf(
                    ReportChoice("fifo", "FIFO"),
                    ReportChoice("lifo", "LIFO"),
                    ReportChoice("avg", "Povprečna cena")
                ),
                enabled = enabled,
                select = { onValue(value.copy(stockCostMethod = it)) }
            )
            // Picking "Leto / zaporedje" writes "year", so a stored "year_sequence" is replaced by
            // "year" once the user selects a choice here.
            ReportSelect(
                label = "Oblika številke računa",
                // "year_sequence" is shown as the "year" choice
                value = if (value.invoiceNumberFormat == "year_sequence") "year" else value.invoiceNumberFormat,
                choices = listOf(
                    ReportChoice("furs", "FURS"),
                    ReportChoice("year", "Leto / zaporedje"),
                    ReportChoice("yearPremise", "Leto / prostor"),
                    ReportChoice("yearPremiseNo", "Leto / številka prostora"),
                    ReportChoice("numeric", "Številčna")
                ),
                enabled = enabled,
                select = { onValue(value.copy(invoiceNumberFormat = it)) }
            )
            // The Int goes through a String and back. With the choices "2" and "4", it.toInt()
            // yields 2 or 4, and a stored value such as 3 matches no choice.
            ReportSelect(
                label = "Mesta za leto",
                value = value.invoiceYearDigits.toString(),
                choices = listOf(ReportChoice("2", "2"), ReportChoice("4", "4")),
                enabled = enabled,
                select = { onValue(value.copy(invoiceYearDigits = it.toInt())) }
            )
        }
        // These two fields bypass onValue and keep their raw text in the caller, which must parse
        // it into due and vat. Every keystroke reports dirty as true, and nothing here resets it
        // to false.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            EditField("Privzeti rok (dni)", dueText, true, modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number) {
                onDueText(it); onRawDirty(true)
            }
            // The VAT percentage is editable only while sellerVatRegistered is true, the opposite
            // of the exemption clause below.
            EditField("Privzeti DDV %", vatText, value.sellerVatRegistered, modifier = Modifier.weight(1f), keyboardType = KeyboardType.Decimal) {
                onVatText(it); onRawDirty(true)
            }
        }
        // The exemption clause is editable only when the seller is not VAT registered, so exactly
        // one of the VAT field and this field is enabled at a time.
        EditField(
            label = "Klavzula brez DDV",
            value = value.sellerVatExemptNote,
            enabled = !value.sellerVatRegistered,
            onValueChange = { onValue(value.copy(sellerVatExemptNote = it)) },
            maxLines = 2
        )
        EditField(
            label = "Noga dokumenta",
            value = value.invoiceFooterNote,
            enabled = true,
            onValueChange = { onValue(value.copy(invoiceFooterNote = it)) },
            maxLines = 2
        )
        // The error appears when either parse failed. For example, with due = 30 and vat = null it
        // shows and saving stays disabled.
        if (due == null || vat == null) {
            Text("Vnesite veljaven rok (0–365) in DDV (0–100 %, največ dve decimalki).", color = MaterialTheme.colorScheme.error)
        }
        // The nested let calls onSave only when both numbers are present, which mirrors the
        // enabled check. That check also requires a non-blank sellerName. With due = 30 and vat =
        // 2200, onSave receives value with invoiceDefaultDueDays = 30 and invoiceDefaultVatBps =
        // 2200, both stored unchanged.
        Button(
            onClick = { due?.let { dueDays -> vat?.let { vatPercent -> onSave(value.copy(invoiceDefaultDueDays = dueDays, invoiceDefaultVatBps = vatPercent)) } } },
            enabled = enabled && value.sellerName.isNotBlank() && due != null && vat != null,
            modifier = Modifier.fillMaxWidth()
        ) { Text(buttonLabel) }
    }
}
