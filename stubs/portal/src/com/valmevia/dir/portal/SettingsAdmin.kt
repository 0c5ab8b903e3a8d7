/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * settings-admin.php — the company's seller and invoice settings.
 */
package com.valmevia.dir.portal

import org.json.JSONObject

fun settingsAdmin(call: Call): JSONObject = when (call.action) {
    "get" -> JSONObject().put("values", JSONObject(call.company().settings.toString()))
    else -> call.unknownAction()
}
