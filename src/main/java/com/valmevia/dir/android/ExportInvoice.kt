/*
 * Exports the active invoice as an image on the IO dispatcher, tagged as phone-only with company
 * and market.
 */
package com.valmevia.dir.android

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun exportInvoice(active: JSONObject, s: Session, state: DirState, context: Context, uri: Uri) {
    // Round-tripping through a string makes a deep copy, so active itself is left unchanged.
    val copy = JSONObject(active.toString()).put("storage", "phone_only")
        .put("company_id", s.org.id).put("market", state.market.countryCode)
    withContext(Dispatchers.IO) { exportInvoiceImage(context, uri, copy) }
}
