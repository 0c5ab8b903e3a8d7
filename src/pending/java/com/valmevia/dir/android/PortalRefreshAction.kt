/*
 * Reloads portal service data into root and readbackSeen by delegating to portalServiceReload;
 * run() suspends until that call finishes and returns its result.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class PortalRefreshAction(
    private val api: DirApi,
    private val state: DirState,
    private val root: MutableState<JSONObject>,
    private val readbackSeen: MutableLongState
) {
    suspend fun run() = portalServiceReload(api, state, root, readbackSeen)
}
