/*
 * The payment panel of an open received invoice, for the "received-workflow" writes: payment
 * details read from the verified original (receivedPaymentExtract) and confirmed
 * (receivedPaymentSave), the supplier's classification rule (receivedRuleSave), and an outgoing
 * bank payment linked to the invoice (receivedPaymentCandidates, then reconcileTransaction). Each
 * write is built and checked first (confirmPayment, confirmRule, confirmAllocation), shown for
 * confirmation and sent by ReceivedWorkflowButton. A write whose outcome is unknown stays pending
 * and locks classifying until it is checked (recoverAndApply) or discarded.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The form holders are keyed by invoice id, so another invoice gets fresh holders, while busy and
 * pending are not keyed and survive a switch.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReceivedWorkflowPanel(
    d: JSONObject, session: Session, rights: Set<String>, api: DirApi, disabled: Boolean,
    onBind: (JSONObject) -> Unit, onLock: (Boolean) -> Unit, onRecovery: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val id = d.getString("public_id")
    val iban = remember(id) { mutableStateOf("") }
    val reference = remember(id) { mutableStateOf("") }
    val due = remember(id) { mutableStateOf("") }
    // The defaults are purpose "expense" with operating costs off. reset replaces them from the
    // supplier rule.
    val category = remember(id) { mutableStateOf("expense") }
    val operating = remember(id) { mutableStateOf(false) }
    val enabled = remember(id) { mutableStateOf(true) }
    val reason = remember(id) { mutableStateOf("") }
    val reviewed = remember(id) { mutableStateOf(false) }
    val apply = remember(id) { mutableStateOf(false) }
    val proposals = remember(id) { mutableStateOf<JSONObject?>(null) }
    val candidates = remember(id) { mutableStateOf(emptyList<JSONObject>()) }
    val selected = remember(id) { mutableStateOf<JSONObject?>(null) }
    // Has the form "detailsRevision:ruleRevision". Example: details revision 3 and no rule give
    // "3:0".
    val formStamp = remember(id) { mutableStateOf("") }
    // Holds the amount as text, euros and cents separated by a comma. It is filled when a bank
    // candidate is picked.
    val amount = remember(id) { mutableStateOf("") }
    // Holds the checked write that is waiting for confirmation. While it is non-null, the
    // confirmation card is shown.
    val confirm = remember(id) { mutableStateOf<JSONObject?>(null) }
    val message = remember(id) { mutableStateOf("") }
    val recovery = remember(id) { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Read once when the panel first composes. After that, the finally block of run refreshes it
    // after every step.
    val pending = remember { mutableStateOf(api.pendingIntake(session, ReceivedWorkflow.KIND)) }
    // Keyed on the invoice object, so a new copy with the same id (for example one passed through
    // onBind) still refills the form. The same object is passed as both d and invoice, which
    // satisfies reset's id check.
    LaunchedEffect(d) { reset(d, api, session, id, iban, reference, due, category, operating, enabled, reason, reviewed, apply, proposals, candidates, selected, formStamp, d) }
    // Reports to the screen whether a write is pending, on first composition and on every change.
    // The screen uses this to lock classifying.
    LaunchedEffect(pending.value) { onLock(pending.value != null) }
    // Every write control depends on idle: nothing from outside disables the panel, no step is
    // running, and no write is pending.
    val idle = !disabled && !busy.value && pending.value == null
    val write = "received.write" in rights
    // Uses the panel's own busy and message, not the screen's, so steps here do not block the
    // screen's buttons.
    fun start(block: suspend () -> Unit) = run(scope, busy, message, onRecovery, api, session, pending, block)
    // A non-eligible invoice gets only the reason field in place of the payment section. The rule
    // section is shown in both cases.
    val eligible = ReceivedWorkflow.paymentEligible(d)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val payment = d.optJSONObject("payment") ?: JSONObject()
        if (eligible) {
        Text("${ReceivedWorkflow.paymentLabel(payment.text("state"))} · odprto ${InvoiceScanContract.eur(payment.long("open_cents"))}",
            style = MaterialTheme.typography.titleSmall)
        val details = d.getJSONObject("payment_details")
        // Saved details are shown only when reviewed is true. Otherwise, even existing details
        // show as not confirmed.
        Text(details.optJSONObject("details")?.takeIf { details.bool("reviewed") }
            ?.let { "Plačilo: ${it.text("iban")} · ${it.text("reference")} · rok ${it.text("due_date")}" } ?: "Plačilni podatki niso potrjeni")
        OutlinedButton(enabled = idle, onClick = {
            start {
                // After the refresh, only the first proposed IBAN, the first reference and a
                // non-blank due date replace the fields. Empty lists and a blank date leave the
                // typed values.
                ReceivedProposalRefresh(api, session, id, d, proposals, reviewed)()
                proposals.value?.let { p ->
                    p.getJSONArray("ibans").strings().firstOrNull()?.let { iban.value = it }
                    p.getJSONArray("references").strings().firstOrNull()?.let { reference.value = it }
                    p.text("due_date").takeIf { it.isNotBlank() }?.let { due.value = it }
                }
            }
        }) { Text("Preberi plačilne podatke iz izvirnika") }
        proposals.value?.let { p ->
            Text("Predlog iz izvirnika (preverite ga): IBAN ${p.getJSONArray("ibans").strings().joinToString()} · sklic ${p.getJSONArray("references").strings().joinToString()}",
                style = MaterialTheme.typography.bodySmall)
        }
        // One shared reason field feeds every write this panel checks.
        listOf(iban to "IBAN", reference to "Sklic", due to "Rok plačila (LLLL-MM-DD)", reason to "Razlog vpisa").forEach { (field, label) ->
            OutlinedTextField(field.value, { field.value = it }, Modifier.fillMaxWidth(), enabled = write && idle, label = { Text(label) })
        }
        // The whole row toggles. The checkbox has no handler of its own, so its clicks fall
        // through to the row.
        Row(Modifier.toggleable(reviewed.value, write && idle, Role.Checkbox) { reviewed.value = it }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(reviewed.value, null, enabled = write && idle)
            Text("Podatke sem preveril na izvirniku")
        }
        // Only builds and checks the write into confirm. Nothing is sent until the confirmation
        // card's button is pressed.
        Button(enabled = write && idle, onClick = { start { confirmPayment(d, iban, reference, due, reviewed, reason, confirm) } }) { Text("Preveri vpis plačila") }
        } else OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), enabled = write && idle, label = { Text("Razlog vpisa") })
        Text("Pravilo dobavitelja" + (d.optJSONObject("supplier_rule")?.let { " · ${IntakeContract.purposeLabel(it.text("classification"))}" + if (it.bool("enabled")) "" else " (izključeno)" } ?: ""),
            style = MaterialTheme.typography.titleSmall)
        // Choosing any purpose other than "expense" also clears operating costs, because that flag
        // applies only to expenses.
        ReportSelect("Namen novih računov dobavitelja", category.value, listOf("expense", "stock", "material").map { ReportChoice(it, IntakeContract.purposeLabel(it)) },
            write && idle) { category.value = it; if (it != "expense") operating.value = false }
        listOf(operating to "Obratovalni stroški", enabled to "Pravilo velja", apply to "Uporabi tudi na obstoječih osnutkih").forEach { (flag, label) ->
            val on = write && idle && (flag != operating || category.value == "expense")
            Row(Modifier.toggleable(flag.value, on, Role.Checkbox) { flag.value = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(flag.value, null, enabled = on)
                Text(label)
            }
        }
        // Needs both received.write and settings.write.
        Button(enabled = write && idle && "settings.write" in rights, onClick = { start { confirmRule(d, category, operating, enabled, apply, reason, confirm) } }) { Text("Preveri pravilo") }
        if (eligible) Text("Plačilo z bančnega računa", style = MaterialTheme.typography.titleSmall)
        if (eligible) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ReceivedWorkflowPanelButtons(scope, onRecovery, api, session, candidates, id, selected, "bank.read" in rights && !disabled, false, message, busy, pending)
        }
        // Picking a candidate proposes the smaller of its amount and the invoice's open amount.
        // Example: 12345 against 10000 open gives "100,00"; 5 cents gives "0,05".
        candidates.value.forEach { t ->
            OutlinedButton(enabled = idle, onClick = {
                selected.value = t
                val cents = minOf(t.long("amount_cents"), payment.long("open_cents"))
                amount.value = "%d,%02d".format(cents / 100, cents % 100)
            }) {
                // The check mark compares by identity, so a newly loaded candidate list shows no
                // mark even when it holds equal data.
                Text((if (selected.value === t) "✓ " else "") + "${t.text("booked_on")} · ${t.text("counterparty_name")} · ${t.text("reference")} · ${InvoiceScanContract.eur(t.long("amount_cents"))}")
            }
        }
        // The amount field and the check button appear only after a candidate is picked. The check
        // also needs bank.write.
        selected.value?.let { t ->
            OutlinedTextField(amount.value, { amount.value = it }, Modifier.fillMaxWidth(), enabled = idle, label = { Text("Znesek povezave") })
            Button(enabled = idle && "bank.write" in rights, onClick = { start { confirmAllocation(t, d, amount, reason, confirm) } }) { Text("Preveri povezavo") }
        }
        }
        confirm.value?.let { p ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Any action other than the two named ones is shown as a payment link, using
                    // the amountCents of the first allocation.
                    Text(when (p.text("action")) {
                        "receivedPaymentSave" -> "Vpis plačilnih podatkov: ${p.text("iban")} · ${p.text("reference")} · rok ${p.text("due_date")}"
                        "receivedRuleSave" -> "Pravilo dobavitelja: ${IntakeContract.purposeLabel(p.text("classification"))}${if (p.text("expense_group") == "operating") " · obratovalni stroški" else ""}"
                        else -> "Povezava plačila: ${InvoiceScanContract.eur(p.getJSONArray("allocations").getJSONObject(0).long("amountCents"))}"
                    })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Builds the sender for the confirmed write and invokes it right away in
                        // this composition.
                        ReceivedWorkflowButton(scope, onRecovery, api, session, p, d, iban, reference, due, category, operating, enabled, reason, reviewed, apply,
                            proposals, candidates, selected, formStamp, id, onBind, confirm, pending, message, busy)()
                        // Cancelling only drops the proposal. Nothing is sent.
                        TextButton({ confirm.value = null }) { Text("Prekliči") }
                    }
                }
            }
        }
        if (pending.value != null) {
            Text("Izid zadnjega vpisa ni potrjen. Poskus je shranjen.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These buttons check only busy, not idle, because idle is always false while a
                // write is pending.
                Button(enabled = !busy.value, onClick = {
                    start { recoverAndApply(api, session, onBind, recovery, d, id, iban, reference, due, category, operating, enabled, reason, reviewed, apply, proposals, candidates, selected, formStamp, message) }
                }) { Text("Preveri izid") }
                OutlinedButton(enabled = !busy.value, onClick = { start { discardAndReloadReceivedWorkflow(api, session, id, onBind, message) } }) { Text("Zavrzi poskus") }
            }
        }
        // Shows the outcome or error of the last step until the next step clears it.
        if (message.value.isNotBlank()) Text(message.value, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Runs one workflow step: at most one at a time (busy), its message (the error when it fails), and
 * afterwards the pending "received-workflow" intake. An organisation change asks for context
 * recovery through recoveryRequired.
 */
internal fun run(
    scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, recoveryRequired: () -> Unit,
    api: DirApi, session: Session, pending: MutableState<JSONObject?>, block: suspend () -> Unit,
) {
    // A call made while a step is running is dropped, not queued.
    if (busy.value) return
    busy.value = true
    message.value = ""
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Unlike receivedContentRun, this marks no conflict on a 409. Only "org_changed"
            // triggers the recovery callback.
            if (e.code == "org_changed") recoveryRequired()
            message.value = e.message ?: "Dejanje ni uspelo."
        } catch (e: Exception) {
            message.value = e.message ?: "Dejanje ni uspelo."
        } finally {
            // Runs after success and after failure, so the pending notice and the lock on
            // classifying follow each step's outcome.
            pending.value = api.pendingIntake(session, ReceivedWorkflow.KIND)
            busy.value = false
        }
    }
}

/**
 * Fills the form from the invoice as the server holds it (saved payment details, the supplier
 * rule) and clears what was picked or proposed before; formStamp names the revisions it shows.
 */
internal fun reset(
    d: JSONObject, api: DirApi, session: Session, id: String, iban: MutableState<String>, reference: MutableState<String>,
    due: MutableState<String>, category: MutableState<String>, operating: MutableState<Boolean>, enabled: MutableState<Boolean>,
    reason: MutableState<String>, reviewed: MutableState<Boolean>, apply: MutableState<Boolean>, proposals: MutableState<JSONObject?>,
    candidates: MutableState<List<JSONObject>>, selected: MutableState<JSONObject?>, formStamp: MutableState<String>, invoice: JSONObject,
) {
    // Throws IllegalArgumentException when the invoice belongs to another id.
    require(invoice.text("public_id") == id)
    // Missing payment_details or details leave IBAN, reference and due date empty.
    val details = invoice.optJSONObject("payment_details")?.optJSONObject("details")
    iban.value = details?.text("iban").orEmpty()
    reference.value = details?.text("reference").orEmpty()
    due.value = details?.text("due_date").orEmpty()
    val rule = invoice.optJSONObject("supplier_rule")
    // A missing rule or a blank classification falls back to "expense".
    category.value = rule?.text("classification")?.ifBlank { null } ?: "expense"
    operating.value = rule?.text("expense_group") == "operating"
    // With no rule, the rule starts out enabled.
    enabled.value = rule?.bool("enabled") ?: true
    // Everything typed, picked or proposed earlier is cleared, so a proposal made for an older
    // copy cannot carry over.
    reason.value = ""
    reviewed.value = false
    apply.value = false
    proposals.value = null
    candidates.value = emptyList()
    selected.value = null
    // A missing revision on either side counts as 0. Example: details revision 2 and rule revision
    // 5 give "2:5".
    formStamp.value = "${invoice.optJSONObject("payment_details")?.long("revision") ?: 0}:${rule?.long("revision") ?: 0}"
}
