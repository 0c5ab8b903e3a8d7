/*
 * Sets an invoice's recurrence frequency, rejecting any value outside the four accepted ones
 * before calling.
 */
package com.valmevia.dir.android

import org.json.JSONObject

suspend fun DirApi.setRecurrence(id: Long, frequency: String): JSONObject {
    require(frequency in setOf("none", "daily", "weekly", "monthly"))
    return call("invoice-admin.php", JSONObject()
        .put("action", "setRecurrence").put("id", id).put("frequency", frequency))
}
