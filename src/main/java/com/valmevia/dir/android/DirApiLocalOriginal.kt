/*
 * Forwards one allowed local-original action for the session's organization. The actor is verified
 * before and after the call, and the response is returned only if its ok flag is true.
 */
package com.valmevia.dir.android

import org.json.JSONObject

internal suspend fun DirApi.localOriginal(
    fields: JSONObject,
    session: Session,
): JSONObject {
    val action = fields.getString("action")
    require(action in setOf("contract", "import", "revise", "status", "get", "history", "revision"))
    val effect = action in setOf("import", "revise")
    verifyIntakeActor(session, false, effect)
    val response = try {
        val payload = JSONObject(fields.toString()).put("org_id", session.org.id)
        call("received-local-source-admin.php", payload)
    } catch (error: ApiException) {
        // Only import and revise turn a definitive error into LocalOriginalRefusal; read actions
        // rethrow it unchanged.
        if (effect && LocalOriginalContract.definitive(error)) {
            throw LocalOriginalRefusal(error.code, error)
        }
        throw error
    }
    require(response.get("ok") == true)
    verifyIntakeActor(session, false, effect)
    return response
}
