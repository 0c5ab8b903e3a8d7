/*
 * Renders a guide-booking form with text fields for tour, customer and meeting point, three number
 * fields, a total line and an invoice button. Every input is a MutableState owned by the caller,
 * so each keystroke writes straight back into the caller's state. The total arrives as a parameter
 * and is not computed here, so the caller must derive it from the people, hours and rate values.
 * The button passes the customer, a description built from the current field text, and the total
 * to createInvoice.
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
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.GuideWorkspaceContent(
    wide: Boolean,
    entitlement: WorkspaceEntitlement,
    total: Long,
    createInvoice: (String, String, Long) -> Unit,
    tour: MutableState<String>,
    customer: MutableState<String>,
    meetingPoint: MutableState<String>,
    people: MutableState<String>,
    hours: MutableState<String>,
    hourlyRate: MutableState<String>
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            tour.value,
            { tour.value = it },
            label = { Text("Tura") },
            leadingIcon = { Icon(Icons.Outlined.Info, null) },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            customer.value,
            { customer.value = it },
            label = { Text("Stranka") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            meetingPoint.value,
            { meetingPoint.value = it },
            label = { Text("Zbirališče") },
            leadingIcon = { Icon(Icons.Outlined.LocationOn, null) },
            modifier = Modifier.fillMaxWidth()
        )
        // When wide is true, the three number fields share one Row, and weight 1f gives each a
        // third of the width. Otherwise they stack at full width. Both branches edit the same
        // three states.
        if (wide) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                WorkspaceNumberField("Oseb", people.value, Modifier.weight(1f)) {
                    people.value = it
                }
                WorkspaceNumberField("Ure", hours.value, Modifier.weight(1f)) {
                    hours.value = it
                }
                WorkspaceNumberField("Cena / h €", hourlyRate.value, Modifier.weight(1f)) {
                    hourlyRate.value = it
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                WorkspaceNumberField("Oseb", people.value, Modifier.fillMaxWidth()) {
                    people.value = it
                }
                WorkspaceNumberField("Ure", hours.value, Modifier.fillMaxWidth()) {
                    hours.value = it
                }
                WorkspaceNumberField("Cena / h €", hourlyRate.value, Modifier.fillMaxWidth()) {
                    hourlyRate.value = it
                }
            }
        }
        HorizontalDivider()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Znesek vodenja", style = MaterialTheme.typography.titleMedium)
            // This shows the total exactly as the caller passed it, so it changes only when the
            // caller recomputes it.
            Text(eur(total), style = MaterialTheme.typography.headlineSmall)
        }
        // Customer and meeting point are not checked, so a blank customer does not block
        // invoicing. For example, an active entitlement with tour "Bled" and a total of 0 still
        // leaves the button disabled.
        val canCharge = entitlement.active && tour.value.isNotBlank() && total > 0
        // The lambda is rebuilt only when createInvoice or total changes. It reads the field
        // states when clicked, so it still sends the latest text typed into them.
        val issueGuideInvoice = remember(createInvoice, total) {
            {
                // Fields go in as raw text and are not parsed. Tour "Bled", hours "3" and a blank
                // people field give "Vodenje: Bled · 3 h · 0 oseb".
                createInvoice(
                    customer.value,
                    "Vodenje: ${tour.value.ifBlank { "tura" }} · ${hours.value.ifBlank { "0" }} h · ${people.value.ifBlank { "0" }} oseb",
                    total
                )
            }
        }
        // Because enabled is canCharge, a disabled button never calls issueGuideInvoice.
        Button(
            onClick = issueGuideInvoice,
            enabled = canCharge,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
        ) {
            Icon(Icons.Outlined.Receipt, null)
            Spacer(Modifier.width(8.dp))
            Text("DAVČNO POTRDILO")
        }
    }
}
