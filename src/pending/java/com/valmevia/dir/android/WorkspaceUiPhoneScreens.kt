/*
 * The phone's own Guide and Bar/Restaurant screens (Standalone), moved out of WorkspaceUi.kt while
 * their sections (GuideFormSection, HospitalitySubmit and the others) are missing; issue 18 brings
 * them back there. Until then PendingScreens.kt holds empty stand-ins under these names.
 */
package com.valmevia.dir.android

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Tour
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.launch

/**
 * A guide booking form whose fields live in plain remember, so they reset to their defaults
 * whenever this screen leaves composition.
 */
@Composable
private fun GuideWorkspaceScreen(
    entitlement: WorkspaceEntitlement,
    onSubmit: (String, String, Long) -> Unit,
    modifier: Modifier,
) {
    val windowClass = LocalAppWindowClass.current
    // Any window class other than Compact counts as wide; the flag is passed on to the form
    // section.
    val wide = windowClass != AppWindowClass.Compact
    var title by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    // The defaults are quantity "2" and price "45.00", so the form opens with an amount of 9000
    // cents.
    var quantity by remember { mutableStateOf("2") }
    var price by remember { mutableStateOf("45.00") }
    // Recomputed on every keystroke: "2" times euroCents("45.00") = 4500 gives 9000; text that
    // cannot be parsed counts as zero.
    val amount = multipliedEuroCents(quantity, price)
    LazyColumn(
        modifier, contentPadding = PaddingValues(
            start = 18.dp, top = 16.dp,
            end = 18.dp, bottom = 100.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { GuideWorkspaceHeader() }
        item {
            GuideEntitlementSection(entitlement)
        }
        item {
            GuideFormSection(
                wide = wide,
                amount = amount,
                onSubmit = onSubmit,
                notes = notes,
                updateNotes = {
                    notes = it
                },
                title = title,
                updateTitle = {
                    title = it
                },
                reference = reference,
                updateReference = {
                    reference = it
                },
                comment = comment,
                updateComment = {
                    comment = it
                },
                quantity = quantity,
                updateQuantity = {
                    quantity = it
                },
                price = price,
                updatePrice = {
                    price = it
                },
            )
        }
    }
}

/**
 * Parses the quantity with a comma or dot separator (zero if unparsable), multiplies by the price
 * in cents, rounds half up to whole cents and floors at 0; e.g. "1,5" × "3.33" gives 333 × 1.5 =
 * 499.5, which becomes 500. longValueExact throws ArithmeticException if the result exceeds the
 * Long range.
 */
private fun multipliedEuroCents(quantity: String, price: String): Long =
    (quantity.replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO).multiply(
        BigDecimal(
            euroCents(
                price,
            ),
        ),
    ).setScale(0, RoundingMode.HALF_UP).longValueExact().coerceAtLeast(0)

/**
 * A single-line field that only asks for a decimal keyboard; it does not filter what is typed, so
 * callers parse the text defensively.
 */
@Composable
private fun WorkspaceNumberField(
    label: String,
    value: String,
    modifier: Modifier,
    onValueChange: (String) -> Unit,
) =
    OutlinedTextField(
        value, onValueChange, modifier, label = {
            Text(label)
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
    )

/**
 * An order screen for bar or restaurant: pick quantities from active catalogue items, see the
 * sorted order lines and their gross total, then submit.
 */
@Composable
private fun HospitalityWorkspaceScreen(
    state: DirState,
    workspace: DeviceWorkspace,
    entitlement: WorkspaceEntitlement,
    onSubmit: (String, String, String, String, List<InvoiceLine>) -> Unit,
    modifier: Modifier,
) {
    // Only the Restaurant workspace counts as food; every other workspace passed in gets the
    // non-food wording.
    val food = workspace == DeviceWorkspace.Restaurant
    // Filtered on every recomposition, so an item that becomes inactive drops out of the catalogue
    // list.
    val catalogue = state.catalogue.filter(CatalogueItem::active)
    // All form state is keyed on the workspace, so switching between workspaces clears the order
    // and the fields; quantities stays a MutableState so child rows can update it directly.
    val quantities = remember(workspace) { mutableStateOf(emptyMap<CatalogueItem, Int>()) }
    var notes by remember(workspace) { mutableStateOf("") }
    var reference by remember(workspace) { mutableStateOf("") }
    // Tip and payment start as the text "2" and "cash" and are handed to the submit section as
    // strings.
    var tip by remember(workspace) { mutableStateOf("2") }
    var payment by remember(workspace) {
        mutableStateOf(
            "cash",
        )
    }
    // Sorted by item name so the invoice lines follow the same order as the order rows shown
    // further down.
    val lines = quantities.value.entries.sortedBy { it.key.name }
        .map { (item, quantity) ->
            hospitalityLine(item, quantity, state.vatRegistered)
        }
    // The gross total is the sum of each line's grossCents, and is zero when no item is chosen.
    val gross = lines.sumOf(InvoiceLine::grossCents)
    LazyColumn(
        modifier, contentPadding = PaddingValues(
            start = 18.dp, top = 16.dp, end = 18.dp, bottom = 110.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { HospitalityHeader(food) }
        item {
            HospitalityEntitlement(workspace, entitlement)
        }
        item {
            HospitalityFields(
                food,
                reference = reference,
                updateReference = {
                    reference = it
                },
                notes = notes,
                updateNotes = {
                    notes = it
                },
                tip = tip,
                updateTip = {
                    tip = it
                },
                payment = payment,
                updatePayment = {
                    payment = it
                },
            )
        }
        item {
            HospitalityCatalogue(food)
        }
        // With no active items a placeholder row takes the place of the catalogue rows.
        if (catalogue.isEmpty()) item { HospitalityEmptyCatalogue() }
        // The key combines id, code and name; order rows below use an "order:" prefix so their
        // keys never clash with catalogue rows in the same list.
        items(catalogue, key = { "${it.id}:${it.code}:${it.name}" }) {
            HospitalityCatalogueItem(it, food, quantities, state)
        }
        // The order header and the submit section appear only once at least one item has a
        // quantity.
        if (quantities.value.isNotEmpty()) {
            item {
                HospitalityOrderHeader()
            }
        }
        items(
            quantities.value.entries.sortedBy { it.key.name },
            key = { "order:${it.key.id}:${it.key.code}:${it.key.name}" },
        ) {
            HospitalityOrderLine(
                itemAndQuantity = it,
                quantities = quantities,
                state = state,
            )
        }
        if (quantities.value.isNotEmpty()) {
            item {
                // Receives the precomputed lines and gross total along with quantities, tip,
                // payment, notes and reference.
                HospitalitySubmit(
                    entitlement, food, onSubmit, notes, reference, tip, payment,
                    lines, quantities, gross,
                )
            }
        }
    }
}

// Catalogue ids that are not positive are not linked to the invoice line.
private fun hospitalityLine(item: CatalogueItem, quantity: Int, allowVat: Boolean): InvoiceLine =
    InvoiceLine(
        description = item.name,
        code = item.code.ifBlank { "item" },
        quantity = quantity.toString(),
        unit = item.unit,
        unitCents = item.unitCents,
        vatBps = if (allowVat) item.vatBps else 0,
        catalogueItemId = item.id.takeIf { it > 0L },
    )

/**
 * Accepts a comma or a dot, treats unparsable text as zero, shifts two places and rounds half up,
 * e.g. "12,345" gives 1234.5, which becomes 1235; negatives are not clamped, and longValueExact
 * throws ArithmeticException beyond the Long range.
 */
private fun euroCents(value: String): Long =
    (value.replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO)
        .movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
