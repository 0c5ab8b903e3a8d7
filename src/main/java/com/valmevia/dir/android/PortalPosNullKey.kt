/*
 * Key function whose result is null for every value passed in.
 */
package com.valmevia.dir.android

private object PortalPosNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
