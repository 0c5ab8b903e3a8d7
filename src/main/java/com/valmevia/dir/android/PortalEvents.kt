/*
 * Persists each prepared portal event in private SharedPreferences, so a retried action with the
 * same payload reuses the same body and IDs until complete removes it. Entries are keyed by
 * company, operator scope, action and a SHA-256 of the payload's canonical JSON.
 */
package com.valmevia.dir.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class PortalEvents(context: Context, private val company: Long, private val operatorScope: String = "") {
    private val preferences: SharedPreferences = context.getSharedPreferences("dir_pending_events", Context.MODE_PRIVATE)
    fun prepare(action: String, payload: JSONObject): JSONObject {
        val body = JSONObject(payload.toString()).put("action", action)
        val key = key(action, payload)
        // A stored body is returned unchanged, reusing its earlier eventId and createPass tokens.
        preferences.getString(key, null)?.let { return JSONObject(it) }
        body.put("eventId", UUID.randomUUID().toString())
        if (action == "createPass") {
            val requestToken = ByteArray(24).also { SecureRandom().nextBytes(it) }
            body.put("requestUuid", body.text("eventId"))
                .put("requestToken", Base64.getUrlEncoder().withoutPadding().encodeToString(requestToken))
        }
        // commit writes synchronously, so the body is saved before it is returned; a failed write
        // throws IllegalStateException.
        check(preferences.edit().putString(key, body.toString()).commit()) { "Dogodka ni mogoče varno shraniti. Poskusite znova." }
        return body
    }

    fun complete(action: String, payload: JSONObject) {
        preferences.edit().remove(key(action, payload)).apply()
    }

    companion object {
        /**
         * Sorting keys at every object level makes equal payloads hash alike regardless of
         * insertion order; other values, arrays included, use toString.
         */
        fun canonical(value: JSONObject): String = value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}") { key ->
            JSONObject.quote(key) + ":" + when (val item = value.get(key)) {
                is JSONObject -> canonical(item)
                is String -> JSONObject.quote(item)
                else -> item.toString()
            }
        }
    }

    private fun key(action: String, payload: JSONObject): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(canonical(payload).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "$company:$operatorScope:$action:$hash"
    }
}
