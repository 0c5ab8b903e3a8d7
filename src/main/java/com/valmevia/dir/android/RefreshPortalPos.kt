package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The Refresh button's reload: the same delegation as `reloadPortalPos`.
 */
internal suspend fun refreshPortalPos(
    api: DirApi,
    state: DirState,
    key: String,
    data: MutableState<JSONObject?>,
    readbackSeen: MutableLongState
) {
    reloadPortalPosScreen(api, state, key, data, readbackSeen)
}
