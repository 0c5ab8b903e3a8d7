/*
 * Portal stand-in (for running and testing the app here, in place of the company's PHP portal):
 * auth-api.php — login and the dir_session cookie, the session envelope (whoami, switchOrg),
 * logout, password reset and change, the team and the billing summary.
 */
package com.valmevia.dir.portal

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

fun authApi(call: Call): JSONObject = when (call.action) {
    "login" -> login(call)
    "whoami" -> call.state.envelope(call.session())
    "switchOrg" -> switchOrg(call)
    "logout" -> JSONObject().also { call.token?.let { call.state.sessions.remove(it) } }
    "forgotPassword" -> forgotPassword(call)
    "passwordChangeStatus" -> passwordChangeStatus(call)
    "changePassword" -> changePassword(call)
    "users" -> users(call)
    "billing" -> billing(call)
    else -> call.unknownAction()
}

private fun login(call: Call): JSONObject {
    val user = call.state.user(call.body.optString("email"))
        ?.takeIf { it.checkPassword(call.body.optString("password")) }
        ?: throw PortalError(401, "invalid_credentials", "Napačen e-poštni naslov ali geslo.")
    if (!user.active) throw PortalError(403, "user_inactive", "Uporabnik ni aktiven.")
    val session = Session(call.state.newToken(), user, call.state.companiesOf(user).firstOrNull()?.id)
    call.state.sessions[session.token] = session
    call.newToken = session.token
    return call.state.envelope(session)
}

/** The session as `whoami` and `switchOrg` give it: the user, their companies, the active one with its rights and plan. */
fun PortalState.envelope(session: Session): JSONObject {
    val user = session.user
    val mine = companiesOf(user)
    fun org(company: Company) = JSONObject().put("id", company.id).put("name", company.name)
        .put("role", company.members.getValue(user.id)).put("plan", company.plan).put("iconDataUri", company.iconDataUri)
    val active = mine.firstOrNull { it.id == session.companyId }
    return JSONObject()
        .put("user", JSONObject().put("id", user.id).put("email", user.email).put("name", user.name))
        .put("orgs", JSONArray(mine.map(::org)))
        .put("org", active?.let(::org) ?: JSONObject.NULL)
        .put("can", JSONArray(active?.capabilities(active.members.getValue(user.id)).orEmpty()))
        .put("plan", active?.let { company ->
            val month = LocalDate.now().toString().take(7)
            JSONObject().put("label", company.planLabel).put("plan", company.plan).put("invoicesLimit", company.invoicesLimit)
                .put("invoicesUsed", company.invoices.count { it.optString("status") != "draft" && it.optString("issueDate").startsWith(month) })
        } ?: JSONObject.NULL)
        .put("level", active?.level ?: 1)
        .put("platformAdmin", user.platformAdmin)
        .put("workspaceEntitlements", JSONArray(active?.workspaceGrants.orEmpty().map {
            JSONObject().put("key", it.key).put("assignedDeviceIds", JSONArray(it.assignedDeviceIds.toList())).put("status", it.status)
        }))
}

private fun switchOrg(call: Call): JSONObject {
    val session = call.session()
    val id = call.body.optLong("orgId")
    val company = call.state.companiesOf(session.user).firstOrNull { it.id == id }
        ?: throw PortalError(403, "forbidden", "Niste član izbranega podjetja.")
    session.companyId = company.id
    return call.state.envelope(session).put("orgId", company.id)
}

private fun forgotPassword(call: Call): JSONObject {
    call.state.user(call.body.optString("email"))?.takeIf { it.active }?.let {
        call.state.outbox += "${it.email}: povezava za novo geslo"
    }
    return JSONObject().put("message", "Če račun s tem naslovom obstaja, smo poslali navodila za novo geslo.")
}

private fun passwordChangeStatus(call: Call): JSONObject {
    val user = call.user()
    val company = call.company()
    val uuid = call.body.optString("requestUuid")
    if (uuid.isBlank()) throw PortalError(400, "invalid_request", "Manjka oznaka zahteve.")
    val reply = JSONObject().put("requestUuid", uuid).put("userId", user.id).put("orgId", company.id)
    val done = call.state.passwordChanges[uuid]?.takeIf { it.userId == user.id }
    if (!call.body.has("expectedSessionVersion")) {
        return reply.put("state", if (done != null) "committed" else "ready").put("expectedSessionVersion", user.sessionVersion)
    }
    val expected = call.body.optLong("expectedSessionVersion")
    val state = when {
        done != null -> "committed"
        user.sessionVersion != expected -> "changed_elsewhere"
        else -> "not_committed"
    }
    return reply.put("state", state).put("sessionVersion", user.sessionVersion)
}

private fun changePassword(call: Call): JSONObject {
    val session = call.session()
    val user = session.user
    val uuid = call.body.optString("requestUuid")
    val orgId = session.companyId ?: throw PortalError(403, "no_org", "Najprej izberite podjetje.")
    fun reply(change: PasswordChange) = JSONObject().put("requestUuid", uuid).put("userId", change.userId)
        .put("orgId", change.orgId).put("sessionVersion", change.sessionVersion).put("message", "Geslo je spremenjeno.")
    call.state.passwordChanges[uuid]?.takeIf { it.userId == user.id }?.let { return reply(it) }
    if (uuid.isBlank() || call.body.optLong("userId") != user.id) throw PortalError(403, "forbidden", "Zahteva ne velja za tega uporabnika.")
    if (call.body.optLong("expectedSessionVersion") != user.sessionVersion) {
        throw PortalError(409, "session_version_changed", "Geslo je bilo medtem že spremenjeno.")
    }
    if (!user.checkPassword(call.body.optString("oldPassword"))) throw PortalError(403, "wrong_password", "Trenutno geslo ni pravilno.")
    val newPassword = call.body.optString("newPassword")
    if (newPassword.length !in 10..1024) throw PortalError(422, "weak_password", "Novo geslo mora imeti vsaj 10 znakov.")
    user.setPassword(newPassword)
    user.sessionVersion++
    // The current cookie stays valid; the user's other sessions end.
    call.state.sessions.values.removeAll { it.user == user && it != session }
    val change = PasswordChange(user.id, orgId, user.sessionVersion)
    call.state.passwordChanges[uuid] = change
    return reply(change)
}

private fun users(call: Call): JSONObject {
    val company = call.company("user.read")
    return JSONObject().put("items", JSONArray(company.members.map { (id, role) ->
        val user = call.state.users.first { it.id == id }
        JSONObject().put("id", id).put("email", user.email).put("name", user.name).put("active", user.active).put("role", role)
    }))
}

private fun billing(call: Call): JSONObject {
    val company = call.company("billing.read")
    return JSONObject()
        .put("plan", JSONObject().put("plan", company.plan).put("label", company.planLabel))
        .put("account", JSONObject().put("status", company.billingStatus).put("periodEnd", company.periodEnd).put("priceCents", company.priceCents))
        .put("payer", JSONObject().put("name", company.payerName))
        .put("addons", JSONArray(company.addons.map {
            JSONObject().put("key", it.key).put("label", it.label).put("qty", it.qty).put("deviceIds", JSONArray(it.deviceIds.toList()))
        }))
}
