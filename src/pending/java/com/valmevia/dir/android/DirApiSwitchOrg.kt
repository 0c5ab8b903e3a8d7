/*
 * Switches the active company for the displayed user. It blocks a second switch with the same key
 * in this process and stores the attempt in preferences, so an interrupted switch is verified
 * before another can start. A fresh attempt stores the target, sends the switch request, then
 * re-reads the session and requires it to show the target. If an attempt is already stored, only
 * that company may be chosen, and the current session decides whether it was applied.
 */
package com.valmevia.dir.android

import org.json.JSONObject

suspend fun DirApi.switchOrg(id: Long, displayed: Session): Session {
    require(id > 0 && displayed.orgs.any { it.id == id }) { "Izberite podjetje iz potrjenega članstva." }
    // One key per market and user serves as both the in-process lock entry and the preferences
    // slot.
    val key = "company_switch_${market.countryCode}_${displayed.userId}"
    synchronized(DirApi.switchLock) {
        check(DirApi.switching.add(key)) { "Izbira podjetja že poteka." }
    }
    try {
        val current = whoAmISync()
        SessionContract.requireActor(displayed, current)
        val pending = preferences.getLong(key, 0)
        if (pending > 0 && pending != id) {
            throw IllegalArgumentException("Najprej ponovno izberite podjetje #$pending za preverjanje prejšnjega poskusa.")
        }
        if (pending <= 0) {
            require(current.orgs.any { it.id == id }) { "Članstvo v izbranem podjetju ni več veljavno." }
            verifyScope()
            if (current.org.id == id) return current
            check(preferences.edit().putLong(key, id).commit()) { "Poskusa ni mogoče varno shraniti." }
            // Failures of the switch request are ignored; the session read back below
            // decides whether the switch was applied.
            kotlin.runCatching {
                call("auth-api.php", JSONObject().put("action", "switchOrg").put("orgId", id))
            }
            verifyScope()
            val verified = whoAmISync()
            SessionContract.requireTarget(displayed, verified, id)
            check(preferences.edit().remove(key).commit())
            return verified
        }
        val verified = current
        if (verified.org.id == displayed.org.id && verified.org.id != id) {
            check(preferences.edit().remove(key).commit())
            throw ApiException(409, "switch_not_applied", "Preverjeno: podjetje ni bilo zamenjano. Za nov poskus ga izberite ponovno.")
        }
        SessionContract.requireTarget(displayed, verified, id)
        check(preferences.edit().remove(key).commit())
        return verified
    } finally {
        // Releases the in-process entry even when a check throws.
        synchronized(DirApi.switchLock) { DirApi.switching.remove(key) }
    }
}
