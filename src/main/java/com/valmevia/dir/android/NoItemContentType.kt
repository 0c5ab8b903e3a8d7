/*
 * Returns null for every JSON item, whatever its contents.
 */
package com.valmevia.dir.android

import org.json.JSONObject

/**
 * Content type for lazy list items: none.
 */
private object NoItemContentType : (JSONObject) -> Any? {
    override fun invoke(item: JSONObject): Any? = null
}
