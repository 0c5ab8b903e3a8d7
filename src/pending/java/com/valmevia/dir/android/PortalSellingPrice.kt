/*
 * Reads an item's gross unit price in cents, or returns null.
 */
package com.valmevia.dir.android

import org.json.JSONObject

object PortalSellingPrice {
    fun read(item: JSONObject): Long? {
        // A price error, a non-integer string or a value too large for a Long gives null.
        if (item.text("priceError").isNotBlank()) return null
        val raw = item.opt("unitGrossCents")
        val valid = when (raw) {
            is Int, is Long -> true
            is String -> raw.matches(Regex("-?[0-9]+"))
            else -> false
        }
        return if (valid) raw.toString().toLongOrNull() else null
    }
}
