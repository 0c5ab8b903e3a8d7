/*
 * Fetches one stocktake by the id in a list item and puts the parsed document into both the draft
 * and saved states, then clears the resave flag.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LoadStocktake(
    private val api: DirApi,
    private val item: JSONObject,
    private val draft: MutableState<Stocktake?>,
    private val saved: MutableState<Stocktake?>,
    private val mustResave: MutableState<Boolean>,
) : suspend () -> Unit {
    /**
     * getJSONObject throws if the response has no document, so on failure none of the three states
     * below is written.
     */
    override suspend fun invoke() { val stocktake = Stocktake.parse(api.stockRequest("getStocktake", JSONObject().put("id", item.long("id"))).getJSONObject("document"))
        writeDraft(draft, stocktake)
        writeSaved(saved, stocktake)
        writeMustResave(mustResave, false) }
}
