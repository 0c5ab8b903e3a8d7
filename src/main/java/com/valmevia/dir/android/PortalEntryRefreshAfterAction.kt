/*
 * Reloads the entry panel after an action by passing all five arguments, in the same order,
 * unchanged to reloadPortalEntry.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun refreshAfterAction(
    api: DirApi,
    state: DirState,
    passes: MutableState<List<JSONObject>>,
    eventRows: MutableState<List<JSONObject>>,
    readbackSeen: MutableLongState,
) {
    reloadPortalEntry(api, state, passes, eventRows, readbackSeen)
}
