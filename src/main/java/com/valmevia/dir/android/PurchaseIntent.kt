/*
 * Holds one purchase request together with the user, email, company and market that issued it,
 * keeping the request JSON as a raw string. belongsTo matches it against a session and country,
 * acknowledgement checks a server reply against the stored request before returning its document,
 * and json with parse round-trip it for storage.
 */
package com.valmevia.dir.android

import org.json.JSONObject

data class PurchaseIntent(
    val actor: Long,
    val email: String,
    val company: Long,
    val market: String,
    val payload: String,
    val absent: Boolean = false,
) {
    /**
     * Parsed again from payload on every access, so each caller gets a new object and the stored
     * string stays the single source.
     */
    val body: JSONObject get() = JSONObject(payload)
    val requestId: String get() = body.getString("requestId")

    fun belongsTo(session: Session, country: String): Boolean =
        actor == session.userId && email.equals(session.email, ignoreCase = true) &&
            company == session.org.id && market == country

    /**
     * Fails unless ok is exactly true, requestId matches and replayed is a Boolean. Then the
     * document's state must equal the one mapped from the action, and its revision must be one
     * above the request's, or 1 when there is no id; for example, id with revision 4 expects 5.
     */
    fun acknowledgement(root: JSONObject): JSONObject {
        require(
            root.opt("ok") == true &&
                root.text("requestId") == requestId &&
                root.opt("replayed") is Boolean,
        ) { "Izida ni mogoče potrditi. Preberite stanje zahtevka." }
        val body = this.body
        val document = PurchaseContract.document(root, company, body.takeIf { it.has("id") }?.long("id"))
        val expected = mapOf("save" to "draft", "approve" to "approved", "post" to "posted", "cancel" to "cancelled", "reopen" to "draft", "exportToLedger" to "posted").getValue(body.text("action"))
        require(document.text("state") == expected)
        require(document.long("revision") == if (body.has("id")) body.long("revision") + 1L else 1L)
        if (body.text("action") == "save")
            require(PurchaseContract.canonical(document.getJSONObject("data")) == PurchaseContract.canonical(body.getJSONObject("document")))
        return document
    }

    fun json(): JSONObject = JSONObject()
        .put("actor", actor).put("email", email).put("company", company)
        .put("market", market).put("payload", payload).put("absent", absent)

    companion object {
        fun parse(root: JSONObject) = PurchaseIntent(
            root.getLong("actor"), root.getString("email"), root.getLong("company"),
            root.getString("market"), root.getString("payload"), root.getBoolean("absent"),
        )
    }
}
