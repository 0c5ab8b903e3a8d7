/*
 * Checks a typed amount, converts it to whole cents and stores an allocation for confirmation if
 * the cents do not exceed t's amount_cents.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.math.BigDecimal

internal fun confirmAllocation(
    t: JSONObject,
    d: JSONObject,
    amount: MutableState<String>,
    reason: MutableState<String>,
    confirm: MutableState<JSONObject?>,
) {
    require(amount.value.matches(Regex("[0-9]+(?:[,.][0-9]{1,2})?"))) {
        "Vnesite znesek z največ dvema decimalkama."
    }
    // Example: "12,5" becomes 12.5 and then 1250 cents; longValueExact throws rather than
    // truncating.
    val cents = BigDecimal(amount.value.replace(',', '.')).movePointRight(2).longValueExact()
    val limit = IntakeContract.integer(t, "amount_cents", 1)
    require(cents <= limit)
    confirm.value = ReceivedWorkflow.allocation(d, t.getLong("id"), cents, reason.value)
}
