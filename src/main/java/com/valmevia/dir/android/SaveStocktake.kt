/*
 * Validates and saves a stocktake, then replaces both draft and saved with the document the server
 * returns.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState

/**
 * Validation runs first, so if it throws, no request is sent.
 */
suspend fun saveStocktake(current: Stocktake, api: DirApi, draft: MutableState<Stocktake?>, saved: MutableState<Stocktake?>, mustResave: MutableState<Boolean>) { current.validate(); val response=api.stockRequest("saveStocktake", current.json()); val document=Stocktake.parse(response.getJSONObject("document")); draft.value=document; saved.value=document; mustResave.value=false }
