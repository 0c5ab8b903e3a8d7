/*
 * Posts the given stocktake by id and revision, stores the returned document as both draft and
 * saved state, then reloads the warehouse, document and tracked lists.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun postStocktake(
    api: DirApi, current: Stocktake, draft: MutableState<Stocktake?>, saved: MutableState<Stocktake?>,
    warehouses: MutableState<List<JSONObject>>, documents: MutableState<List<JSONObject>>,
    tracked: MutableState<List<JSONObject>>
) {
    val result = api.stockRequest("postStocktake", JSONObject().put("id", current.id).put("revision", current.revision))
    val data = result.getJSONObject("document")
    val posted = Stocktake.parse(data)
    // Both states get the same parsed object, so draft and saved match after posting.
    draft.value = posted
    saved.value = posted
    reload(api, warehouses, documents, tracked)
}
