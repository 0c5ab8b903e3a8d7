package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Same delegation as `reloadPortalPos`; the two currently behave identically.
 */
internal suspend fun reloadPortalPosAlt(
    api: DirApi,
    state: DirState,
    key: String,
    data: MutableState<JSONObject?>,
    readbackSeen: MutableLongState
) {
    reloadPortalPosScreen(api, state, key, data, readbackSeen)
}
