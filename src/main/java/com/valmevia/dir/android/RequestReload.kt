/*
 * Wraps the shared reload of warehouse, document and tracked lists as a suspend function object,
 * so it can be handed to request.
 */
package com.valmevia.dir.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RequestReload(
    private val api: DirApi,
    private val warehouses: MutableState<List<JSONObject>>,
    private val documents: MutableState<List<JSONObject>>,
    private val tracked: MutableState<List<JSONObject>>,
) : suspend () -> Unit {
    override suspend fun invoke() { reload(api, warehouses, documents, tracked) }
}
