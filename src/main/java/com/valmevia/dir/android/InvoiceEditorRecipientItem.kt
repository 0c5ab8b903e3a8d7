/*
 * Renders the recipient section of an invoice editor as a column of labelled fields bound to a
 * shared MutableState holding an Invoice. Every edit builds a new Invoice with copy and writes it
 * back into that state, so the whole object is replaced rather than mutated. A button at the top
 * sets the shared partnerMenu flag, which controls a dropdown whose content gets the directory
 * state, the invoice and that same flag. The wideEditor flag changes only the layout, placing some
 * field pairs side by side.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Is called like a function from a lazy grid item, and the editable flag governs both the partner
 * button and every text field.
 */
class InvoiceEditorRecipientItem(
    private val editable: Boolean,
    private val value: MutableState<Invoice>,
    private val wideEditor: Boolean,
    private val partnerMenu: MutableState<Boolean>,
    private val state: DirState,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // Children are stacked with an 8 dp gap between them, and each row spans the full width.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Prejemnik", style = MaterialTheme.typography.titleMedium
            )
            Box {
                // The button is disabled when editable is false, and its click handler checks
                // editable again, so the menu flag is set to true only for an editable invoice.
                OutlinedButton(
                    onClick = {
                        if (editable) {
                            partnerMenu.value = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editable
                ) {
                    OutlinedButtonContent(value)
                }
                // Expansion reads partnerMenu directly, so the button opens the menu and a dismiss
                // request resets the flag to false, and DropdownMenuContent receives the same
                // flag.
                DropdownMenu(
                    expanded = partnerMenu.value,
                    onDismissRequest = { partnerMenu.value = false },
                ) {
                    DropdownMenuContent(state, value, partnerMenu)
                }
            }
            // Each field shows one recipient property of the current Invoice, and its callback
            // stores a copy with only that property replaced.
            EditField("Naziv", value.value.recipientName, editable) {
                value.value = value.value.copy(recipientName = it)
            }
            if (wideEditor) {
                // Weights 1.4 and 0.7 split the space left after the 8 dp gap in a 2:1 ratio, so
                // 300 dp gives the address 200 dp and the postal field 100 dp.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    EditField(
                        "Naslov",
                        value.value.recipientAddress,
                        editable,
                        Modifier.weight(1.4f)
                    ) {
                        value.value = value.value.copy(recipientAddress = it)
                    }
                    EditField(
                        "Pošta",
                        value.value.recipientPostal,
                        editable,
                        Modifier.weight(0.7f)
                    ) {
                        value.value = value.value.copy(recipientPostal = it)
                    }
                }
            } else {
                // In the narrow layout the same two fields stack at full width, with identical
                // bindings.
                EditField("Naslov", value.value.recipientAddress, editable) {
                    value.value = value.value.copy(recipientAddress = it)
                }
                EditField("Pošta", value.value.recipientPostal, editable) {
                    value.value = value.value.copy(recipientPostal = it)
                }
            }
            EditField("Kraj", value.value.recipientCity, editable) {
                value.value = value.value.copy(recipientCity = it)
            }
            // This field differs from the others only in requesting an email keyboard.
            EditField(
                "E-naslov", value.value.recipientEmail, editable, keyboardType = KeyboardType.Email
            ) {
                value.value = value.value.copy(recipientEmail = it)
            }
            if (wideEditor) {
                // Equal weights split the tax number and VAT ID fields evenly, so 300 dp gives
                // each 150 dp.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    EditField(
                        "Davčna št.",
                        value.value.recipientTaxNo,
                        editable,
                        Modifier.weight(1f)
                    ) {
                        value.value = value.value.copy(recipientTaxNo = it)
                    }
                    EditField(
                        "ID za DDV",
                        value.value.recipientVatId,
                        editable,
                        Modifier.weight(1f)
                    ) {
                        value.value = value.value.copy(recipientVatId = it)
                    }
                }
            } else {
                // In the narrow layout the two tax identifiers stack vertically instead.
                EditField("Davčna št.", value.value.recipientTaxNo, editable) {
                    value.value = value.value.copy(recipientTaxNo = it)
                }
                EditField("ID za DDV", value.value.recipientVatId, editable) {
                    value.value = value.value.copy(recipientVatId = it)
                }
            }
        }
    }
}

/** The partner picker's button: the chosen partner, or an invitation to pick one. */
@Composable
private fun OutlinedButtonContent(value: MutableState<Invoice>) {
    val partnerId = value.value.partnerId
    Text(if (partnerId != null && partnerId > 0) "Stranka iz imenika: ${value.value.recipientName}" else "Izberi stranko iz imenika")
}

/** The saved partners; picking one copies its details into the recipient fields. */
@Composable
private fun DropdownMenuContent(state: DirState, value: MutableState<Invoice>, menu: MutableState<Boolean>) {
    val partners = state.partners.filter { !it.archived }
    if (partners.isEmpty()) DropdownMenuItem(text = { Text("Ni shranjenih strank.") }, onClick = {}, enabled = false)
    partners.forEach { partner ->
        DropdownMenuItem(
            text = { Text(listOf(partner.name, partner.city).filter { it.isNotBlank() }.joinToString(" · ")) },
            onClick = {
                value.value = value.value.copy(
                    partnerId = partner.id,
                    recipientName = partner.name,
                    recipientEmail = partner.email,
                    recipientAddress = partner.address,
                    recipientPostal = partner.postal,
                    recipientCity = partner.city,
                    recipientCountry = partner.country,
                    recipientTaxNo = partner.taxNo,
                    recipientVatId = partner.vatId,
                )
                menu.value = false
            },
        )
    }
}
