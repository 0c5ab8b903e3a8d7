/*
 * Renders the write actions for one point-of-sale order card, and only when the portal is
 * writable. It looks up the order's own invoice in the shared state to decide whether a payment
 * can be recorded. Status changes, to paid or cancelled, are not sent directly: they are stored as
 * an action name and JSON payload in the shared confirmation state. The payment-link and invoice
 * actions call mutate right away with the shared form, busy and result states.
 */
package com.valmevia.dir.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PortalPosOrderActions(
    private val writable: Boolean,
    private val state: DirState,
    private val order: JSONObject?,
    private val key: String,
    private val method: MutableState<String>,
    private val scope: CoroutineScope,
    private val selected: MutableLongState,
    private val events: PortalEvents,
    private val api: DirApi,
    private val customer: MutableState<String>,
    private val station: MutableState<String>,
    private val point: MutableState<String>,
    private val guests: MutableState<String>,
    private val vm: DirViewModel,
    private val busy: MutableState<Boolean>,
    private val confirmation: MutableState<Pair<String, JSONObject>?>,
    private val readbackSeen: MutableLongState,
    private val link: MutableState<String?>,
    private val data: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        if (writable) {
            // Evaluates to null when order is null or no invoice in state has the order's
            // invoiceId, and that hides the payment controls.
            val ownInvoice = state.invoices.firstOrNull { order != null && it.id == order.long("invoiceId") }
            // A payment can only be recorded against an unpaid invoice; outside the bar the order must have left "open".
            if (ownInvoice != null && !ownInvoice.isPaid && order != null && order.text("status") in setOf("served", "awaiting_payment", "open") && (key == "bar" || order.text("status") != "open")) {
                // The choice goes into the shared method state, so the paid payload below always
                // carries the method shown here.
                ReportSelect("Prejeto plačilo", method.value, listOf(ReportChoice("cash", "Gotovina"), ReportChoice("card", "Kartica"), ReportChoice("transfer", "Nakazilo")), !busy.value, onChange = { method.value = it })
                // Sets confirmation to the pair ("setOrderStatus", {status: "paid",
                // paymentMethod}) instead of calling the API.
                Button(onClick = { confirmation.value = "setOrderStatus" to JSONObject().put("status", "paid").put("paymentMethod", method.value) }, enabled = !busy.value) { Text("Plačano") }
            }
            OutlinedButton(onClick = { mutatePortalPosScreen(writable, state, busy, readbackSeen, key, events, api, vm, selected, customer, station, point, guests, method, link, data, scope, error, "orderPaymentLink") }, enabled = !busy.value) { Text("Povezava za plačilo") }
            // A missing session counts as having no capabilities, so the invoice button stays
            // hidden.
            if ((state.session?.capabilities ?: emptySet()).contains("invoice.write")) {
                Button(onClick = { mutatePortalPosScreen(writable, state, busy, readbackSeen, key, events, api, vm, selected, customer, station, point, guests, method, link, data, scope, error, "createOrderInvoice") }, enabled = !busy.value) { Text("Izdaj račun") }
            }
            // Cancelling goes through the same confirmation state, with a payload that holds only
            // the status.
            TextButton(onClick = { confirmation.value = "setOrderStatus" to JSONObject().put("status", "cancelled") }, enabled = !busy.value) { Text("Prekliči") }
        }
    }
}
