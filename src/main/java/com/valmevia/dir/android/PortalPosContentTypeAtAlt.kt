/*
 * Looks up items[index] and returns contentType applied to it, so an out-of-range index throws.
 */
package com.valmevia.dir.android

private class PortalPosContentTypeAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
