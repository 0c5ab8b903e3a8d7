/*
 * Turns a per-entry key selector into a key lookup by list index.
 */
package com.valmevia.dir.android

import org.json.JSONObject

class ReceivedEntryKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
