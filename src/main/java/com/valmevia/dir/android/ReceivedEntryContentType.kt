/*
 * Turns a per-entry content-type selector into a content-type lookup by list index.
 */
package com.valmevia.dir.android

import org.json.JSONObject

class ReceivedEntryContentType(
    private val contentType: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
