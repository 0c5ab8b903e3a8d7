/*
 * Performs the panel's first load by passing all five arguments unchanged to reloadPortalEntry,
 * the same call refreshAfterAction makes for later refreshes.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun initialReload(
    api: DirApi,
    state: DirState,
    passes: MutableState<List<JSONObject>>,
    eventRows: MutableState<List<JSONObject>>,
    readbackSeen: MutableLongState,
) {
    reloadPortalEntry(api, state, passes, eventRows, readbackSeen)
}
