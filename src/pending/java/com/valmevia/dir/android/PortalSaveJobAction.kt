/*
 * Builds a guide job from the form's text states, saves it through a service request, selects the
 * returned id, clears part of the form and reloads the portal data. All parsing runs before the
 * request, so bad input sends nothing.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class PortalSaveJobAction(
    private val api: DirApi,
    private val amount: MutableState<String>,
    private val customerId: MutableState<String>,
    private val customer: MutableState<String>,
    private val title: MutableState<String>,
    private val meeting: MutableState<String>,
    private val rate: MutableState<String>,
    private val worker: MutableState<String>,
    private val contract: MutableState<String>,
    private val selected: MutableLongState,
    private val state: DirState,
    private val root: MutableState<JSONObject>,
    private val readbackSeen: MutableLongState
) {
    suspend fun run() {
        val cents = PortalInput.priceCents(amount.value)
        val body = JSONObject()
            .put("serviceKind", "guide")
            .put("customerId", customerId.value.toLong())
            .put("customerName", customer.value)
            .put("dropoff", title.value)
            .put("meetingPoint", meeting.value)
            .put("pickup", meeting.value)
            .put("amountCents", cents)
            .put("rateId", rate.value.toLong())
            .put("workerId", worker.value.toLong())
            .put("contractId", contract.value.toLong())
        val response = api.serviceRequest("saveJob", body)
        selected.longValue = response.long_("id")
        // After saving, customer, title, meeting and contract are cleared; ids reset to "0" so the
        // next toLong() still parses, while amount, rate and worker stay for the next job.
        customer.value = ""
        customerId.value = "0"
        title.value = ""
        meeting.value = ""
        contract.value = "0"
        portalServiceReload(api, state, root, readbackSeen)
    }
}
