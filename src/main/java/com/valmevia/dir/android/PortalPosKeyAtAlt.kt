/*
 * Returns key(items[index]); the list's bounds check rejects negative or too-large indexes.
 */
package com.valmevia.dir.android

private class PortalPosKeyAtAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
