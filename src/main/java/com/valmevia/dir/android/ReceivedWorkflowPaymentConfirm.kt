/*
 * Reads the current payment form values once, at call time, and passes them with the received
 * invoice to ReceivedWorkflow.paymentSave. Whatever it returns is stored in confirm.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun confirmPayment(
    received: JSONObject,
    iban: MutableState<String>,
    reference: MutableState<String>,
    due: MutableState<String>,
    reviewed: MutableState<Boolean>,
    reason: MutableState<String>,
    confirm: MutableState<JSONObject?>,
) {
    confirm.value = ReceivedWorkflow.paymentSave(
        received,
        iban.value,
        reference.value,
        due.value,
        reviewed.value,
        reason.value,
    )
}
