/*
 * Asks the server to recover the received-invoice workflow for the session and records the
 * returned state in recovery. Only a "committed" state rebuilds the whole form from the returned
 * invoice through reset and then hands that invoice to onUpdated. Every other state leaves the
 * form untouched and only sets a message. The two outcomes are told apart solely by the exact
 * state string.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun recoverAndApply(
    api: DirApi,
    session: Session,
    onUpdated: (JSONObject) -> Unit,
    recovery: MutableState<String>,
    received: JSONObject,
    id: String,
    iban: MutableState<String>,
    reference: MutableState<String>,
    due: MutableState<String>,
    category: MutableState<String>,
    operating: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    reason: MutableState<String>,
    reviewed: MutableState<Boolean>,
    apply: MutableState<Boolean>,
    proposals: MutableState<JSONObject?>,
    candidates: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    formStamp: MutableState<String>,
    message: MutableState<String>,
) {
    val result = api.recoverReceivedWorkflow(session)
    recovery.value = result.text("state")
    // Only the exact string "committed" takes this branch. getJSONObject throws if the result has
    // no "invoice" object.
    if (recovery.value == "committed") {
        reset(
            received,
            api,
            session,
            id,
            iban,
            reference,
            due,
            category,
            operating,
            enabled,
            reason,
            reviewed,
            apply,
            proposals,
            candidates,
            selected,
            formStamp,
            result.getJSONObject("invoice"),
        )
        // This runs after reset, so the caller gets the invoice only once the form state has been
        // rebuilt from it.
        onUpdated(result.getJSONObject("invoice"))
        message.value = "Shranjeno stanje je potrjeno."
    } else {
        // Any state other than "unchanged" or "committed" gets the changed-data message. No retry
        // is ever started here.
        message.value = if (recovery.value == "unchanged") {
            "Sprememba še ni vidna. Primerjajte podatke; ponovitev je vedno izrecna."
        } else {
            "Podatki so se spremenili. Primerjajte zadnjo različico."
        }
    }
}
