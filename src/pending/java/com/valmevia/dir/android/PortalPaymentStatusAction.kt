/*
 * Asks the service for the payment status of the selected parking entry or job, writes a one-line
 * summary into message, then reloads the portal data; run() suspends through both calls.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class PortalPaymentStatusAction(
    private val api: DirApi,
    private val parking: Boolean,
    private val selected: MutableLongState,
    private val message: MutableState<String>,
    private val state: DirState,
    private val root: MutableState<JSONObject>,
    private val readbackSeen: MutableLongState
) {
    suspend fun run() {
        val body = JSONObject()
            .put("kind", if (parking) "park" else "job")
            .put("id", selected.longValue)
        val response = api.serviceRequest("paymentStatus", body)
        // Free counts only when covered is also true, otherwise paid decides; e.g. free true,
        // covered false, paid true gives the second label, then state and validUntil follow.
        message.value = (if (response.bool("free") && response.bool("covered")) "Brezplačno kritje" else if (response.bool("paid")) "Plačano" else "Še ni potrjeno") + " · " + response.text("state") + " · " + response.text("validUntil")
        portalServiceReload(api, state, root, readbackSeen)
    }
}
