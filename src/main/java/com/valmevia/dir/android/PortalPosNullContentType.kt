/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.valmevia.dir.android

private object PortalPosNullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
