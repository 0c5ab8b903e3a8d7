/*
 * Renders the access-control workspace for parking and event passes. Two public entry screens each
 * fix a pass kind and hand off to one private screen. That screen filters DirState.accessPasses by
 * the kind, shows counts, search and a list, and sends every user action to DirViewModel
 * callbacks. Local Compose state records which dialog is open, and each view-model callback writes
 * the returned pass back into that state, so the open dialog redraws with the new state. Creating
 * a pass takes two steps in order: pick an issued invoice, then fill in the create dialog. A
 * finished QR can be saved to the cache as a PNG and shared through a FileProvider URI.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToLong

@Composable
fun ParkWorkspaceScreen(
    state: DirState,
    vm: DirViewModel,
    phone: Boolean,
    modifier: Modifier = Modifier
) {
    // The kind passed here decides every kind-dependent text, button and filter in the shared
    // screen below.
    AccessControlScreen(AccessPassKind.Parking, state, vm, phone, modifier)
}

@Composable
fun EntryWorkspaceScreen(
    state: DirState,
    vm: DirViewModel,
    phone: Boolean,
    modifier: Modifier = Modifier
) {
    AccessControlScreen(AccessPassKind.Event, state, vm, phone, modifier)
}

/**
 * Holds all dialog state for one workspace. Only one pass kind is ever listed, looked up or acted
 * on here. Passes of the other kind found by scan or code lookup are turned into null, not shown.
 */
@Composable
private fun AccessControlScreen(
    kind: AccessPassKind,
    state: DirState,
    vm: DirViewModel,
    phone: Boolean,
    modifier: Modifier = Modifier
) {
    // While true, the camera view replaces the whole list, and every path that returns a code sets
    // it back to false.
    var scanning by remember { mutableStateOf(false) }
    // A non-null value opens the action dialog for that pass, and setting it to null closes the
    // dialog.
    var selected by remember { mutableStateOf<AccessPass?>(null) }
    // The pass whose QR dialog is open. It is set after a new pass is created or when "show pass"
    // is tapped in the action dialog.
    var creating by remember { mutableStateOf<AccessPass?>(null) }
    // First step of pass creation: the invoice picker is visible.
    var choosingInvoice by remember { mutableStateOf(false) }
    // Second step: the invoice picked in the first step, which opens the create dialog while it is
    // non-null.
    var invoiceForPass by remember { mutableStateOf<Invoice?>(null) }
    // Result of the last QR scan, shown in its own dialog until it is confirmed.
    var inspection by remember { mutableStateOf<QrInspection?>(null) }
    var query by remember { mutableStateOf("") }
    // Keyed on the pending code, so it runs again each time a new code arrives from outside this
    // screen, not on every recomposition.
    LaunchedEffect(state.pendingAccessCode) {
        state.pendingAccessCode?.let { code ->
            scanning = false
            // A pass of the other kind, or no pass, becomes null. A parking code opened on the
            // event screen therefore closes the action dialog instead of showing the wrong kind.
            vm.findAccessPass(code) { selected = if (it?.kind == kind) it else null }
        }
        // Clears the shared pending code once the lookup has been requested, so the same code is
        // not handled a second time when the effect restarts.
        if (state.pendingAccessCode != null) vm.consumePendingAccessCode()
    }

    if (scanning) {
        // The scanner hands over the raw code, and the view model both resolves a pass and
        // produces an inspection verdict for it.
        QrScannerView(
            onCode = { code ->
                scanning = false
                vm.inspectQr(code) { pass, result ->
                    selected = if (pass?.kind == kind) pass else null
                    // The verdict is always shown, even when the pass belongs to the other kind
                    // and no action dialog opens, so the operator still sees whether the code was
                    // valid.
                    inspection = result
                }
            },
            onClose = { scanning = false },
            modifier = modifier
        )
    } else {
        // Counts are derived again on every recomposition from the filtered list. For example,
        // passes in states Inside, Inside, Break and PaymentDue give 2, 1 and 1, and the third
        // tile turns red because 1 is greater than 0.
        val passes = state.accessPasses.filter { it.kind == kind }
        val inside = passes.count { it.state == AccessPassState.Inside }
        val breaks = passes.count { it.state == AccessPassState.Break }
        val blocked = passes.count { it.state == AccessPassState.PaymentDue }
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Column {
                    Text(
                        if (kind == AccessPassKind.Event) "Vstopnice in zabave" else "Centralni parking",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        if (kind == AccessPassKind.Event)
                            "QR koda vsebuje prevozno izjavo o pravici vstopa; odtis in stanje se kontrolirajo ob vsakem skeniranju."
                        else
                            "Samodejno izracunane cene in nepredvidljive QR prepustnice ostanejo na potrjeni naprav.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            item {
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            "Nadzorna tocka",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            if (phone)
                                "Prepustnice se preverjajo z enkratnim storitvenim racunom in odtisom telefona."
                            else
                                "Primarna tablica ali kamera skenira QR. Vnosno in izlazno tocko locita pomocniki z ID-kartico ali mobilno naprav.",
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                        // The scanner only starts when phone is true. On other devices the click
                        // changes no state here.
                        Button(
                            onClick = {
                                if (phone) scanning = true
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Icon(Icons.Default.QrCodeScanner, null)
                            Spacer(Modifier.width(8.dp))
                            Text(if (phone) "Skeniraj prepustnico" else "Preveri orodja")
                        }
                    }
                }
            }
            // Starts the two-step creation flow by opening the invoice picker.
            item {
                Button(
                    onClick = { choosingInvoice = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(Icons.Default.QrCode, null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (kind == AccessPassKind.Event) "Ustvari QR za obstojeco vstopnico" else "Ustvari parkirno QR prepustnico")
                }
            }
            // The invoice shortcut appears only for events, and only in standalone mode or when
            // the session capabilities include "invoice.write". A null session gives an empty
            // list, so outside standalone mode the button is hidden.
            if (kind == AccessPassKind.Event &&
                (state.mode == OperatingMode.Standalone || state.session?.capabilities.orEmpty().contains("invoice.write"))
            ) {
                item {
                    Button(
                        onClick = { vm.newWorkspaceInvoice("", "Vstopnica", 0L) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Icon(Icons.Default.ReceiptLong, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Najprej izdaj storitveni racun")
                    }
                }
            }
            if (kind == AccessPassKind.Parking) {
                item {
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text("Hitro iskanje po registraciji", fontWeight = FontWeight.Bold)
                            // Input is upper-cased on every keystroke, so the query passed to the
                            // plate lookup is always upper case.
                            OutlinedTextField(
                                value = query,
                                onValueChange = { query = it.uppercase() },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Registrska tablica") },
                                singleLine = true
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The lookup is limited to this kind. Its result goes straight
                                // into selected, so no match closes any open action dialog. The
                                // button stays disabled while the query is blank.
                                OutlinedButton(
                                    onClick = {
                                        vm.findAccessByPlate(query, kind) { selected = it }
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = query.isNotBlank()
                                ) { Text("Prikazi") }
                                // The extra QR shortcut next to the plate search appears only on
                                // phones, the same rule as the main scan button.
                                if (phone) OutlinedButton(
                                    onClick = { scanning = true },
                                    modifier = Modifier.weight(1f)
                                ) {
                                    Icon(Icons.Default.QrCodeScanner, null)
                                    Spacer(Modifier.width(6.dp))
                                    Text("QR")
                                }
                            }
                        }
                    }
                }
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    AccessMetric("Notri", inside, Modifier.weight(1f))
                    AccessMetric("Zacasni izhod", breaks, Modifier.weight(1f))
                    AccessMetric("Doplacilo", blocked, Modifier.weight(1f), highlight = blocked > 0)
                }
            }
            // The empty-state message is shown only when no pass of this kind exists. The metrics
            // row above still shows three zeros.
            if (passes.isEmpty()) {
                item {
                    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
                        Text(
                            if (kind == AccessPassKind.Event) "Ni vstopnic; sprejem in zabojnina delujeta neodvisno."
                            else "Na tem telefonu ni aktivnih prepustnic.",
                            modifier = Modifier.fillMaxWidth().padding(14.dp),
                            textAlign = TextAlign.Center,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // Rows are keyed by pass id, so items keep their identity when passes change state.
            // Tapping a row opens its action dialog.
            items(passes, key = { it.id }) { p -> AccessPassRow(p, phone) { selected = p } }
        }
    }

    if (choosingInvoice) {
        // Only documents with status "issued" and docType "invoice" can carry a pass. Any other
        // status or document type never appears in the picker.
        val invoices = state.invoices.filter { it.status == "issued" && it.docType == "invoice" }
        AlertDialog(
            onDismissRequest = { choosingInvoice = false },
            confirmButton = { TextButton(onClick = { choosingInvoice = false }) { Text("Zapri") } },
            title = { Text(if (kind == AccessPassKind.Event) "Račun za vstopnico" else "Račun za parkiranje") },
            text = {
                if (invoices.isEmpty()) Text("Najprej izdajte račun. Vstopnica in parkirni QR sta vezana na izdani dokument.")
                else LazyColumn(
                    modifier = Modifier.heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Picking an invoice closes the picker before it sets invoiceForPass, so the
                    // picker and the create dialog are never open together.
                    items(invoices, key = { it.id }) { inv ->
                        Surface(
                            onClick = {
                                choosingInvoice = false
                                invoiceForPass = inv
                            },
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            Row(
                                modifier = Modifier.padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.ReceiptLong, null)
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(inv.number, fontWeight = FontWeight.Bold)
                                    // The buyer label falls back from name to e-mail, and
                                    // then to a fixed placeholder when both are blank.
                                    Text(inv.recipientName.ifBlank { inv.recipientEmail.ifBlank { "Kupec ni vpisan" } })
                                }
                                Text(eur(inv.grossCents), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        )
    }

    // The create dialog closes before the view model is called. The created pass lands in
    // creating, which opens the QR dialog straight after issue.
    invoiceForPass?.let { invoice ->
        AccessPassCreateDialog(invoice, kind, { invoiceForPass = null }) { title, plate, included, hour ->
            invoiceForPass = null
            vm.createAccessPass(invoice, kind, title, plate, included, hour) { creating = it }
        }
    }
    // The action dialog always receives the current selected value. After each action it shows
    // whatever pass the view model returned.
    selected?.let { pass ->
        AccessPassActionDialog(
            p = pass,
            canRecordPayment = state.mode == OperatingMode.Standalone,
            onDismiss = { selected = null },
            onShowQr = { creating = pass },
            onAdmit = { vm.admitAccessPass(pass) { selected = it } },
            onBreak = { vm.startAccessBreak(pass) { selected = it } },
            onReturn = { vm.returnFromAccessBreak(pass) { selected = it } },
            onFinish = { vm.finishAccessPass(pass) { selected = it } },
            onPayment = { vm.recordParkingPayment(pass) { selected = it } }
        )
    }
    // Dismissing only clears creating. The pass and any open action dialog stay as they are.
    creating?.let { AccessPassQrDialog(it) { creating = null } }
    // Shows the scan verdict with a verified or warning icon chosen from result.valid. Confirming
    // or dismissing clears it.
    inspection?.let { result ->
        AlertDialog(
            onDismissRequest = { inspection = null },
            confirmButton = { Button(onClick = { inspection = null }) { Text("Potrjeno") } },
            icon = { Icon(if (result.valid) Icons.Default.Verified else Icons.Default.GppBad, null) },
            title = { Text(result.title) },
            text = { Text(result.message) }
        )
    }
}

/**
 * A tile showing a count and its label. highlight switches the background from the primary to the
 * error container colour.
 */
@Composable
internal fun AccessMetric(
    label: String,
    value: Int,
    modifier: Modifier,
    highlight: Boolean = false
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = if (highlight) MaterialTheme.colorScheme.errorContainer
        else MaterialTheme.colorScheme.primaryContainer
    ) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$value", style = MaterialTheme.typography.titleLarge)
            Text(label, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * One pass in the list: title, holder and invoice, plate, state and any surcharge due. As in the
 * other versions of this row, the flag passed in (the shell's licence state) decides whether a tap
 * opens the pass.
 */
@Composable
private fun AccessPassRow(pass: AccessPass, enabled: Boolean, onClick: () -> Unit) {
    val due = pass.extraDueCents()
    ElevatedCard(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(pass.title, fontWeight = FontWeight.Bold)
                Text("${pass.holder.ifBlank { "Kupec ni vpisan" }} · račun ${pass.invoiceNumber}")
                if (pass.licensePlate.isNotBlank()) Text(pass.licensePlate, style = MaterialTheme.typography.titleMedium)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(pass.state.label)
                if (due > 0) Text(eur(due), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Collects the fields for a new pass and converts them into the values passed to onCreate. Invalid
 * numbers fall back to defaults instead of blocking the dialog.
 */
@Composable
fun AccessPassCreateDialog(
    invoice: Invoice,
    kind: AccessPassKind,
    onDismiss: () -> Unit,
    onCreate: (String, String, Int, Long) -> Unit
) {
    // Keyed on kind, so the default title switches between the event and parking wording if the
    // same dialog is shown for the other kind.
    var title by remember(kind) { mutableStateOf(if (kind == AccessPassKind.Event) "Vstopnica" else "Parkiranje") }
    var plate by remember { mutableStateOf("") }
    var included by remember { mutableStateOf("60") }
    var rate by remember { mutableStateOf("2.00") }
    // On confirm, unparseable minutes fall back to 60, and the rate accepts a comma as the decimal
    // mark before it is turned into cents. For example, "1,50" gives 150, and "abc" falls back to
    // 2.0, giving 200. For events the hidden fields still send their current values: an empty
    // plate, 60 and 200.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val minutes = included.toIntOrNull() ?: 60
                val centsPerHour = ((rate.replace(',', '.').toDoubleOrNull() ?: 2.0) * 100).roundToLong()
                onCreate(title, plate, minutes, centsPerHour)
            }) { Text("Izdaj QR") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Prekini") } },
        icon = { Icon(if (kind == AccessPassKind.Event) Icons.Default.ConfirmationNumber else Icons.Default.LocalParking, null) },
        title = { Text("QR koda za ${invoice.number}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(title, { title = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Naziv") })
                // Plate, free minutes and hourly rate are offered only for parking passes.
                if (kind == AccessPassKind.Parking) {
                    OutlinedTextField(
                        plate,
                        { plate = it.uppercase() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Registracija (priporoceno)") }
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            included,
                            { included = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("Brezplacne min.") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        // The rate is typed in euros per hour and only becomes cents on confirm,
                        // in the rounding step above.
                        OutlinedTextField(
                            rate,
                            { rate = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("EUR/h") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                }
                Text(
                    "Koda je nepredvidljiva in velja samo v lokalnem registru tega telefona. Račun ostane nespremenjen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    )
}

/**
 * Shows a pass's QR code with its holder and plate, and can share the same bitmap through
 * sendAccessPass.
 */
@Composable
fun AccessPassQrDialog(pass: AccessPass, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The 900-pixel bitmap is built once per token and reused across recompositions. It is built
    // again only when pass.token changes, even if other pass fields change.
    val bitmap = remember(pass.token) { qrBitmap(pass.qrValue, 900) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                sendAccessPass(context, pass, bitmap)
            }) { Text("Poslji / shrani") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zapri") } },
        title = { Text(pass.title) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // When the holder is blank, the invoice number is shown in its place.
                Text(pass.holder.ifBlank { pass.invoiceNumber }, fontWeight = FontWeight.Bold)
                if (pass.licensePlate.isNotBlank()) {
                    Text(pass.licensePlate, style = MaterialTheme.typography.headlineSmall)
                }
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "QR prepustnica",
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    contentScale = ContentScale.Fit
                )
                Text(
                    "Račun ${pass.invoiceNumber} · ${pass.state.label}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    )
}

/**
 * Shows a pass's details and only the buttons that its current state allows. The caller decides
 * what each button does.
 */
@Composable
private fun AccessPassActionDialog(
    p: AccessPass,
    canRecordPayment: Boolean,
    onDismiss: () -> Unit,
    onShowQr: () -> Unit,
    onAdmit: () -> Unit,
    onBreak: () -> Unit,
    onReturn: () -> Unit,
    onFinish: () -> Unit,
    onPayment: () -> Unit
) {
    // Extra charge in cents, worked out once per composition. It is shown only when it is positive
    // and is formatted by eur.
    val due = p.extraDueCents()
    // The confirm slot stays empty because every action is a button inside the body. Only the
    // close button sits in the dialog's button row.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Zapri") } },
        icon = {
            Icon(
                if (p.state == AccessPassState.Closed) Icons.Default.Block else Icons.Default.Verified,
                null
            )
        },
        title = { Text(p.state.label) },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(p.title, style = MaterialTheme.typography.titleMedium)
                Text("${p.holder} · račun ${p.invoiceNumber}")
                if (p.licensePlate.isNotBlank()) {
                    Text(p.licensePlate, style = MaterialTheme.typography.headlineSmall)
                }
                // Zero in these timestamp fields means the event has not happened, so the line is
                // left out.
                if (p.enteredAt > 0) Text("Vstop: ${accessTime(p.enteredAt)}")
                if (p.breakStartedAt > 0) Text("Začasni izhod: ${accessTime(p.breakStartedAt)}")
                if (p.reentries > 0) Text("Ponovnih vstopov: ${p.reentries}")
                if (due > 0) Text("Doplačilo: ${eur(due)}", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                if (p.surchargeInvoiceNumber.isNotBlank()) {
                    Text("Doplačilo: račun ${p.surchargeInvoiceNumber}")
                }
                OutlinedButton(onShowQr, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.QrCode, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Prikazi prepustnico")
                }
                // The state chooses the available action. New can only be admitted. Inside events
                // can take a temporary exit or a final exit, while Inside parking can only finish.
                // Break can only return. Closed offers nothing.
                when (p.state) {
                    AccessPassState.New -> Button(onAdmit, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.Login, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Evidentiraj vstop")
                    }
                    AccessPassState.Inside -> {
                        if (p.kind == AccessPassKind.Event) {
                            OutlinedButton(onBreak, modifier = Modifier.fillMaxWidth()) { Text("Zacasni izhod") }
                            Button(onFinish, modifier = Modifier.fillMaxWidth()) { Text("Poslovni izhod") }
                        } else {
                            Button(onFinish, modifier = Modifier.fillMaxWidth()) {
                                Icon(Icons.Default.Logout, null)
                                Spacer(Modifier.width(8.dp))
                                Text("Izhod iz parkirisca")
                            }
                        }
                    }
                    AccessPassState.Break -> Button(onReturn, modifier = Modifier.fillMaxWidth()) {
                        Text("Zabelezi ponovni vstop")
                    }
                    // Payment can be recorded on the device only when canRecordPayment is true.
                    // Otherwise the exit stays blocked and a notice is shown instead.
                    AccessPassState.PaymentDue -> {
                        if (canRecordPayment) Button(onPayment, modifier = Modifier.fillMaxWidth()) {
                            Text("Potrjuj oddaljeno placilo")
                        }
                        else Text(
                            "Izhod ostane blokiran, dokler portal ne potrdi spletnega plačila. Zahtevan strežniški plačilni tok je zapisan v pogodbi API.",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    AccessPassState.Closed -> Text(
                        "Ponovni vstop ni dovoljen.",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    )
}

/**
 * Saves the QR as a PNG in the cache's documents folder and opens an Android share chooser with
 * the image, a text body and the subject.
 */
private fun sendAccessPass(context: Context, pass: AccessPass, bitmap: Bitmap) {
    val dir = File(context.cacheDir, "documents").apply { mkdirs() }
    // The file name comes from kind and id, for example "qr-parking-42.png". Sharing the same pass
    // again overwrites the earlier file.
    val file = File(dir, "qr-${pass.kind.name.lowercase()}-${pass.id}.png")
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The authority is the package name plus ".fileprovider". FileProvider needs a provider with
    // that authority whose paths cover this cache folder, otherwise the call throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val body = buildString {
        appendLine("${pass.title} · račun ${pass.invoiceNumber}")
        if (pass.licensePlate.isNotBlank()) appendLine("Registracija: ${pass.licensePlate}")
        // The body always ends with the raw QR value, so the receiver can open the pass without
        // the image.
        append("QR odprete tudi s povezavo: ${pass.qrValue}")
    }
    val chooser = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, body)
        putExtra(Intent.EXTRA_SUBJECT, pass.title)
        // Lets the receiving app read the content URI, which it could not open otherwise.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A recipient address is filled in only when the pass has an e-mail.
        if (pass.email.isNotBlank()) putExtra(Intent.EXTRA_EMAIL, arrayOf(pass.email))
    }
    context.startActivity(Intent.createChooser(chooser, "Pošlji QR prepustnico"))
}

/**
 * Formats epoch milliseconds in the device's time zone as day, month, hour and minute, with no
 * year.
 */
private fun accessTime(ms: Long): String = DateTimeFormatter
    .ofPattern("dd. MM. HH:mm")
    .withZone(ZoneId.systemDefault())
    .format(Instant.ofEpochMilli(ms))
