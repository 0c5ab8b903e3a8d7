/*
 * Renders a tour-guiding invoice form whose field values live in state holders owned by the
 * caller, and lets the user turn that form into a PDF invoice request. Each text field reads its
 * holder and writes edits straight back, so the caller sees every keystroke. The amount shown and
 * sent is the `total` passed in, never recomputed here. The button hands customer, a built note
 * and that total to `createInvoice`.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * `total` and `entitlement` are fixed for an instance, so the caller must rebuild this object with
 * a new total whenever people, hours or rate change.
 */
internal class GuideWorkspaceCardContent(
    private val wide: Boolean,
    private val entitlement: WorkspaceEntitlement,
    private val total: Long,
    private val createInvoice: (customer: String, note: String, amount: Long) -> Unit,
    private val tour: MutableState<String>,
    private val customer: MutableState<String>,
    private val meetingPoint: MutableState<String>,
    private val people: MutableState<String>,
    private val hours: MutableState<String>,
    private val hourlyRate: MutableState<String>,
) {
    /**
     * The `ColumnScope` receiver means this can only be called inside a Column's content lambda,
     * with an instance of this class in scope.
     */
    @Composable fun ColumnScope.Content() {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(tour.value, { tour.value = it }, Modifier.fillMaxWidth(), label = { Text("Ime ture") }, leadingIcon = { Icon(Icons.Default.Route, null) })
            OutlinedTextField(customer.value, { customer.value = it }, Modifier.fillMaxWidth(), label = { Text("Stranka / skupina") })
            OutlinedTextField(meetingPoint.value, { meetingPoint.value = it }, Modifier.fillMaxWidth(), label = { Text("Zbirno mesto") }, leadingIcon = { Icon(Icons.Default.Place, null) })
            // Wide layouts put the three numeric fields in one row with equal weights, while
            // narrow ones stack them at full width; both branches bind the same holders.
            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    WorkspaceNumberField("Oseb", people.value, Modifier.weight(1f)) { people.value = it }
                    WorkspaceNumberField("Ure", hours.value, Modifier.weight(1f)) { hours.value = it }
                    WorkspaceNumberField("Cena / h €", hourlyRate.value, Modifier.weight(1f)) { hourlyRate.value = it }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    WorkspaceNumberField("Oseb", people.value, Modifier.fillMaxWidth()) { people.value = it }
                    WorkspaceNumberField("Ure", hours.value, Modifier.fillMaxWidth()) { hours.value = it }
                    WorkspaceNumberField("Cena / h €", hourlyRate.value, Modifier.fillMaxWidth()) { hourlyRate.value = it }
                }
            }
            HorizontalDivider()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Znesek vodenja", style = MaterialTheme.typography.titleMedium)
                // The displayed amount is the caller's `total` formatted by `eur`, so it can lag
                // the fields if `total` isn't refreshed.
                Text(eur(total), style = MaterialTheme.typography.headlineSmall)
            }
            // The button is enabled only when the entitlement is active, the tour name is
            // non-blank and total is above zero. Blank hours or people become "0" in the note; for
            // example, tour "Bled", hours "3" and empty people give "Vodenje: Bled · 3 h · 0
            // oseb". The customer is passed as typed, even if it is blank.
            Button(
                onClick = {
                    val tourName = tour.value.ifBlank { "tura" }
                    createInvoice(customer.value, "Vodenje: $tourName · ${hours.value.ifBlank { "0" }} h · ${people.value.ifBlank { "0" }} oseb", total)
                },
                Modifier.fillMaxWidth().height(54.dp),
                enabled = entitlement.active && tour.value.isNotBlank() && total > 0,
            ) { Icon(Icons.Default.PictureAsPdf, null); Spacer(Modifier.width(8.dp)); Text("Pripravi PDF račun") }
        }
    }
}
