/*
 * Requests an attachment by the document's public_id and the attachment's sha256, then passes the
 * result to shareExport.
 */
package com.valmevia.dir.android

import android.content.Context
import org.json.JSONObject

internal suspend fun receivedContentPurchase(
    api: DirApi,
    session: Session,
    d: JSONObject,
    a: JSONObject,
    context: Context
) {
    val reference = d.text("public_id")
    val sha256 = a.text("sha256")
    val document = api.purchaseAttachment(session, reference, sha256)
    shareExport(context, document)
}
