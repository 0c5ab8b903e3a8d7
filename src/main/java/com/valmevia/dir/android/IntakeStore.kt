/*
 * Persists in SharedPreferences at most one outstanding request, plus an optional draft, per
 * session, market and kind, keyed by org, user and lowercased email. reserve stores a copy tagged
 * with a random _attemptId and refuses while one is pending. complete removes it only if the
 * stored text equals the given payload, so callers must pass the object reserve returned.
 */
package com.valmevia.dir.android

import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONObject

internal class IntakeStore(private val prefs: SharedPreferences) {
    companion object {
        /**
         * It lives on the companion, so reserve and complete are serialized across all instances.
         */
        private val lock = Any()
    }

    private fun key(s: Session, market: String, kind: String) =
        "intake:$market:${s.org.id}:${s.userId}:${s.email.lowercase()}:$kind"

    fun pending(s: Session, market: String, kind: String): JSONObject? =
        prefs.getString(key(s, market, kind), null)?.let(::JSONObject)

    fun reserve(s: Session, market: String, kind: String, payload: JSONObject): JSONObject =
        synchronized(lock) {
            check(pending(s, market, kind) == null) { "Najprej preverite prejšnji izid." }
            // The payload is copied through its text, so the caller's object gets no _attemptId.
            JSONObject(payload.toString()).put("_attemptId", UUID.randomUUID().toString())
                .also { check(prefs.edit().putString(key(s, market, kind), it.toString()).commit()) {
                    "Poskusa ni mogoče varno shraniti."
                } }
        }

    fun complete(s: Session, market: String, kind: String, payload: JSONObject) = synchronized(lock) {
        // Matching is by serialized text, so a payload from another attempt, with a different
        // _attemptId, is rejected.
        check(pending(s, market, kind)?.toString() == payload.toString()) { "Poskus ni več trenutni." }
        check(prefs.edit().remove(key(s, market, kind)).commit())
    }

    fun draft(s: Session, market: String, kind: String): JSONObject? =
        prefs.getString(key(s, market, "$kind:draft"), null)?.let(::JSONObject)

    fun saveDraft(s: Session, market: String, kind: String, draft: JSONObject?) {
        val edit = prefs.edit()
        // Passing null clears the draft. Drafts are not guarded by the lock.
        if (draft == null) edit.remove(key(s, market, "$kind:draft"))
        else edit.putString(key(s, market, "$kind:draft"), draft.toString())
        check(edit.commit()) { "Vnosa ni mogoče varno shraniti." }
    }
}
