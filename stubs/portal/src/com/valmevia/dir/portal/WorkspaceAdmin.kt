/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * workspace-admin.php — the company's device-workspace grants and the installations that use them.
 * bootstrap lists both; assignDevice gives the calling installation a free seat of the workspace's
 * grant (found under any of the workspace's names), releaseDevice frees an assignment. Assigning and
 * releasing are for the company's admins.
 */
package com.valmevia.dir.portal

import org.json.JSONArray
import org.json.JSONObject

fun workspaceAdmin(call: Call): JSONObject = when (call.action) {
    "bootstrap" -> workspaceBootstrap(call.company())
    "assignDevice" -> assignDevice(call)
    "releaseDevice" -> releaseDevice(call)
    in ENTRY_ACTIONS -> entryAdmin(call)
    in POS_ACTIONS -> posAdmin(call)
    else -> call.unknownAction()
}

private fun workspaceBootstrap(company: Company): JSONObject = JSONObject()
    .put("workspaceEntitlements", JSONArray(company.workspaceGrants.map {
        JSONObject().put("key", it.key).put("label", it.label).put("status", it.status).put("quantity", it.quantity)
            .put("availableAssignments", (it.quantity - it.assignments.size).coerceAtLeast(0))
    }))
    .put("assignments", JSONArray(company.workspaceGrants.flatMap { grant ->
        grant.assignments.map {
            JSONObject().put("id", it.id).put("packageKey", grant.key).put("installationUuid", it.installationUuid).put("label", it.label)
        }
    }))

/** The names a workspace's grant may stand under, as the app's workspaceEntitlement takes them (its DeviceWorkspace.addonKeys). */
private val WORKSPACE_NAMES = listOf(setOf("taxi"), setOf("park", "parking"), setOf("entry", "access", "tickets"), setOf("guide", "vodic"), setOf("bar"), setOf("restaurant", "restavracija"))

private fun adminCompany(call: Call): Company = call.company().also {
    if (it.members[call.user().id] != "admin") throw PortalError(403, "forbidden", "Naprave dodeljuje skrbnik podjetja.")
}

private fun assignDevice(call: Call): JSONObject {
    val company = adminCompany(call)
    val device = call.body.optString("installationUuid")
    if (device.isBlank()) throw PortalError(400, "invalid_request", "Manjka oznaka namestitve.")
    val key = call.body.optString("workspace")
    val names = WORKSPACE_NAMES.firstOrNull { key in it } ?: setOf(key)
    val grant = company.workspaceGrants.firstOrNull { it.key in names && it.status in setOf("active", "trial", "past_due") }
        ?: throw PortalError(404, "not_purchased", "Podjetje nima kupljenega vmesnika $key.")
    if (device !in grant.assignedDeviceIds) {
        if (grant.assignments.size >= grant.quantity) {
            throw PortalError(409, "no_free_assignment", "Vse kupljene dodelitve so zasedene. Najprej sprostite drugo napravo.")
        }
        grant.assignments += DeviceAssignment(call.state.nextId(), device, call.body.optString("label").take(80))
    }
    return workspaceBootstrap(company)
}

private fun releaseDevice(call: Call): JSONObject {
    val company = adminCompany(call)
    val id = call.body.optLong("assignmentId")
    company.workspaceGrants.firstOrNull { grant -> grant.assignments.removeAll { it.id == id } }
        ?: throw PortalError(404, "not_found", "Dodelitev ne obstaja.")
    return workspaceBootstrap(company)
}
