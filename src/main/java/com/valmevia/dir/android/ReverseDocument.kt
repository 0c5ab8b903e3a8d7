/*
 * Starts a reversal as a new document built from copied data.
 */
package com.valmevia.dir.android

import org.json.JSONObject

internal suspend fun reverseDocument(w: PurchaseWorkspace, doc: JSONObject) {
    // The toString round-trip deep-copies data, so doc stays unchanged.
    w.newDocument(data = JSONObject(doc.getJSONObject("data").toString()).put("kind", "reversal")
        .put("original_id", doc.long("id"))
        .put("external_ref", "${doc.text("external_ref")} / razveljavitev"))
}
