/*
 * Reloads a stocktake by id from the server.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * If the server copy is posted, draft and saved both take it; otherwise the draft keeps local
 * edits but adopts the server revision. mustResave always clears.
 */
suspend fun refreshStocktake(api: DirApi, current: Stocktake, draft: MutableState<Stocktake?>, saved: MutableState<Stocktake?>, mustResave: MutableState<Boolean>) { val document=api.stockRequest("getStocktake", JSONObject().put("id", current.id)).getJSONObject("document"); val latest=Stocktake.parse(document); if (latest.posted) { draft.value=latest; saved.value=latest } else { draft.value=current.copy(revision=latest.revision); saved.value=latest }; mustResave.value=false }
