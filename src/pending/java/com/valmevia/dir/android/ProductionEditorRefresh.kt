/*
 * Exposes the production editor's reload as a private suspend helper that passes the API, state,
 * recipe and warehouse holders and the readback marker straight through.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun refreshProductionEditor(
    api: DirApi,
    state: DirState,
    recipes: MutableState<List<JSONObject>>,
    warehouses: MutableState<List<JSONObject>>,
    readbackSeen: MutableLongState
) = productionEditorScreenReload(api, state, recipes, warehouses, readbackSeen)
