/*
 * Reads the current rule form values once, at call time, and passes them with the received invoice
 * to ReceivedWorkflow.ruleSave. Whatever it returns is stored in confirm.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun confirmRule(
    received: JSONObject,
    category: MutableState<String>,
    operating: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    apply: MutableState<Boolean>,
    reason: MutableState<String>,
    confirm: MutableState<JSONObject?>,
) {
    confirm.value = ReceivedWorkflow.ruleSave(
        received,
        category.value,
        operating.value,
        enabled.value,
        apply.value,
        reason.value,
    )
}
