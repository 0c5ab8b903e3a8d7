/*
 * Persists at most one pending purchase intent and one draft per market, company, user and
 * lowercased email in SharedPreferences, and tracks in memory which intents are in flight. begin
 * stores an intent, acquire marks it in flight, release drops that mark, absent records a missing
 * outcome and complete deletes the entry. Each later step first checks that the stored payload
 * still equals the caller's, and every write uses commit and throws when it returns false.
 */
package com.valmevia.dir.android

import android.content.SharedPreferences
import org.json.JSONObject
import java.util.UUID

internal class PurchaseStore(private val prefs: SharedPreferences) {
    /**
     * Held in the companion, so the lock and the in-flight set are shared by every store instance
     * in the process.
     */
    companion object { private val lock = Any(); private val active = mutableSetOf<String>() }
    private fun key(session: Session, market: String) =
        "$market:${session.org.id}:${session.userId}:${session.email.lowercase()}"
    private fun key(intent: PurchaseIntent) =
        "${intent.market}:${intent.company}:${intent.actor}:${intent.email.lowercase()}"

    fun pending(session: Session, market: String): PurchaseIntent? = synchronized(lock) {
        prefs.getString("purchase:${key(session, market)}", null)?.let { PurchaseIntent.parse(JSONObject(it)) }
    }

    /**
     * Refuses while an intent is already stored under this key, so a new request waits until the
     * previous one is resolved. The requestId must survive UUID.fromString unchanged, which means
     * it must be in canonical form.
     */
    fun begin(session: Session, market: String, body: JSONObject): PurchaseIntent = synchronized(lock) {
        if (pending(session, market) != null) error("Najprej preverite izid prejšnjega zahtevka nabave.")
        require(
            session.userId > 0 && session.org.id > 0 && body.long("orgId") == session.org.id &&
                body.text("action") in PurchaseContract.writes,
        )
        require(session.email.isNotBlank() && UUID.fromString(body.text("requestId")).toString() == body.text("requestId"))
        val intent = PurchaseIntent(session.userId, session.email, session.org.id, market, body.toString())
        check(prefs.edit().putString("purchase:${key(intent)}", intent.json().toString()).commit()) {
            "Zahtevka ni mogoče varno shraniti."
        }
        intent
    }

    private fun current(intent: PurchaseIntent): PurchaseIntent {
        val saved = prefs.getString("purchase:${key(intent)}", null)?.let { PurchaseIntent.parse(JSONObject(it)) }
        check(saved?.payload == intent.payload) { "Shranjeni zahtevek se je spremenil." }
        return saved!!
    }

    fun absent(intent: PurchaseIntent) = synchronized(lock) {
        val saved = current(intent)
        check(prefs.edit().putString("purchase:${key(intent)}", saved.copy(absent = true).json().toString()).commit())
    }

    /**
     * With retry set, the stored intent must already be marked absent. Adding the key fails while
     * another acquire holds it. If clearing the absent flag cannot be committed, the in-flight
     * mark is removed before throwing, so the key is not left held.
     */
    fun acquire(intent: PurchaseIntent, retry: Boolean = false) = synchronized(lock) {
        val saved = current(intent)
        if (retry) check(saved.absent) { "Ponovitev zahteva potrjeno odsotnost." }
        check(active.add(key(intent))) { "Zahtevek že poteka." }
        if (saved.absent && !prefs.edit().putString("purchase:${key(intent)}", saved.copy(absent = false).json().toString()).commit()) {
            active.remove(key(intent))
            error("Ponovitve ni mogoče varno shraniti.")
        }
    }

    fun release(intent: PurchaseIntent) = synchronized(lock) { active.remove(key(intent)); Unit }

    fun complete(intent: PurchaseIntent) = synchronized(lock) {
        current(intent)
        check(prefs.edit().remove("purchase:${key(intent)}").commit())
    }

    fun saveDraft(session: Session, market: String, value: JSONObject?) = synchronized(lock) {
        check(prefs.edit().apply {
            if (value == null) remove("purchase-draft:${key(session, market)}")
            else putString("purchase-draft:${key(session, market)}", value.toString())
        }.commit()) { "Vnosa ni mogoče ohraniti na napravi." }
    }

    fun draft(session: Session, market: String): JSONObject? =
        prefs.getString("purchase-draft:${key(session, market)}", null)?.let(::JSONObject)
}
