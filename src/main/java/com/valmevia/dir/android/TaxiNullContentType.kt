/*
 * Shared content-type function that returns null for every item it receives.
 */
package com.valmevia.dir.android

internal object TaxiNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
