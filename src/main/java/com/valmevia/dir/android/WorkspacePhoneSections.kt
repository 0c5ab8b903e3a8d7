/*
 * The sections of the phone's own Guide and Bar/Restaurant screens (GuideWorkspaceScreen and
 * HospitalityWorkspaceScreen in WorkspaceUi.kt). Where the other version of these screens holds a
 * section as a card part (GuideInvoiceCard, HospitalityCardItem, ...), the section hands on to it;
 * those parts edit MutableState holders, while the screens keep a value and its setter, which
 * hoisted joins. Invoicing stays behind the workspace's licence, as the card parts have it.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A screen's value and its setter, as the MutableState that the card parts read and write. */
private fun hoisted(value: String, update: (String) -> Unit) = object : MutableState<String> {
    override var value: String
        get() = value
        set(changed) = update(changed)
    override fun component1() = value
    override fun component2() = update
}

@Composable
internal fun GuideWorkspaceHeader() = Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(DeviceWorkspace.Guide.title, style = MaterialTheme.typography.headlineSmall)
    Text(DeviceWorkspace.Guide.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun LazyItemScope.GuideEntitlementSection(entitlement: WorkspaceEntitlement) = GuideEntitlementItem(entitlement)(this)

/**
 * The tour form: title is the tour, notes the customer, reference the meeting point, comment the
 * number of people, quantity the hours and price the hourly rate; amount is hours × rate.
 */
@Composable
internal fun LazyItemScope.GuideFormSection(
    wide: Boolean,
    entitlement: WorkspaceEntitlement,
    amount: Long,
    onSubmit: (String, String, Long) -> Unit,
    notes: String,
    updateNotes: (String) -> Unit,
    title: String,
    updateTitle: (String) -> Unit,
    reference: String,
    updateReference: (String) -> Unit,
    comment: String,
    updateComment: (String) -> Unit,
    quantity: String,
    updateQuantity: (String) -> Unit,
    price: String,
    updatePrice: (String) -> Unit,
) = GuideInvoiceCard(
    wide, entitlement, amount, onSubmit,
    tour = hoisted(title, updateTitle),
    customer = hoisted(notes, updateNotes),
    meetingPoint = hoisted(reference, updateReference),
    people = hoisted(comment, updateComment),
    hours = hoisted(quantity, updateQuantity),
    hourlyRate = hoisted(price, updatePrice),
)(this)

@Composable
internal fun LazyItemScope.HospitalityHeader(food: Boolean) = HospitalityHeaderItem(food)(this)

@Composable
internal fun HospitalityEntitlement(workspace: DeviceWorkspace, entitlement: WorkspaceEntitlement) =
    WorkspaceEntitlementCard(workspace, entitlement)

/** Reference is the customer, notes the table and tip the guests (the restaurant asks for both). */
@Composable
internal fun LazyItemScope.HospitalityFields(
    food: Boolean,
    reference: String,
    updateReference: (String) -> Unit,
    notes: String,
    updateNotes: (String) -> Unit,
    tip: String,
    updateTip: (String) -> Unit,
    payment: String,
    updatePayment: (String) -> Unit,
) = with(
    HospitalityCardItem(
        food, hoisted(reference, updateReference), hoisted(notes, updateNotes),
        hoisted(tip, updateTip), hoisted(payment, updatePayment),
    ),
) { this@HospitalityFields() }

@Composable
internal fun LazyItemScope.HospitalityCatalogue(food: Boolean) = HospitalityTitle(food)

@Composable
internal fun HospitalityEmptyCatalogue() =
    Text("Cenik nima aktivnih postavk. Dodajte jih v zavihku Cenik.", color = MaterialTheme.colorScheme.onSurfaceVariant)

/** One catalogue item with its price (with VAT where the seller charges it) and a button that adds one. */
@Composable
internal fun HospitalityCatalogueItem(
    item: CatalogueItem,
    food: Boolean,
    quantities: MutableState<Map<CatalogueItem, Int>>,
    state: DirState,
) = ElevatedCard(Modifier.fillMaxWidth()) {
    Row(Modifier.padding(start = 16.dp, end = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(workspaceIcon(if (food) DeviceWorkspace.Restaurant else DeviceWorkspace.Bar), null)
        Column(Modifier.weight(1f).padding(12.dp)) {
            Text(item.name, fontWeight = FontWeight.Bold)
            Text("${eur(hospitalityLine(item, 1, state.vatRegistered).grossCents)} / ${item.unit}")
        }
        IconButton({ quantities.value += item to (quantities.value[item] ?: 0) + 1 }) { Icon(Icons.Default.Add, "Dodaj ${item.name}") }
    }
}

@Composable
internal fun HospitalityOrderHeader() = Text("Naročilo", style = MaterialTheme.typography.titleLarge)

/** An order row: the quantity can go up or down; down from one takes the item off the order. */
@Composable
internal fun HospitalityOrderLine(
    itemAndQuantity: Map.Entry<CatalogueItem, Int>,
    quantities: MutableState<Map<CatalogueItem, Int>>,
    state: DirState,
) {
    val (item, quantity) = itemAndQuantity
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("$quantity × ${item.name}", Modifier.weight(1f))
        Text(eur(hospitalityLine(item, quantity, state.vatRegistered).grossCents))
        IconButton({ quantities.value = if (quantity > 1) quantities.value + (item to quantity - 1) else quantities.value - item }) {
            Icon(Icons.Default.Remove, "Odvzemi ${item.name}")
        }
        IconButton({ quantities.value += item to quantity + 1 }) { Icon(Icons.Default.Add, "Dodaj ${item.name}") }
    }
}

/**
 * The total and the button that opens the order as a prefilled invoice for the customer, the
 * table and guests in its introduction; the order then starts again. Only with the licence.
 */
@Composable
internal fun HospitalitySubmit(
    entitlement: WorkspaceEntitlement,
    food: Boolean,
    onSubmit: (String, String, String, String, List<InvoiceLine>) -> Unit,
    notes: String,
    reference: String,
    tip: String,
    payment: String,
    lines: List<InvoiceLine>,
    quantities: MutableState<Map<CatalogueItem, Int>>,
    gross: Long,
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("Skupaj", style = MaterialTheme.typography.titleMedium)
        Text(eur(gross), style = MaterialTheme.typography.headlineSmall)
    }
    val intro = if (food && notes.isNotBlank()) "Miza ${notes.trim()} · gostov: ${tip.ifBlank { "0" }}" else ""
    Button(
        { onSubmit(reference, intro, "", payment, lines); quantities.value = emptyMap() },
        Modifier.fillMaxWidth().height(54.dp),
        enabled = entitlement.active,
    ) { HospitalityReceiptButtonContent(food)(this) }
}
