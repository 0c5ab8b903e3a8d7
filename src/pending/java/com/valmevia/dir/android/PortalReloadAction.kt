/*
 * Same delegation as the refresh action: run() suspends while portalServiceReload refills root and
 * readbackSeen from api and state.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class PortalReloadAction(
    private val api: DirApi,
    private val state: DirState,
    private val root: MutableState<JSONObject>,
    private val readbackSeen: MutableLongState
) {
    suspend fun run() = portalServiceReload(api, state, root, readbackSeen)
}
