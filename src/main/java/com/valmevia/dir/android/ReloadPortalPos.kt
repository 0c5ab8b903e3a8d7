/*
 * Reloads the portal POS screen by passing the API, state, key and both mutable holders unchanged
 * to reloadPortalPosScreen.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun reloadPortalPos(
    api: DirApi,
    state: DirState,
    key: String,
    data: MutableState<JSONObject?>,
    readbackSeen: MutableLongState
) {
    reloadPortalPosScreen(api, state, key, data, readbackSeen)
}
