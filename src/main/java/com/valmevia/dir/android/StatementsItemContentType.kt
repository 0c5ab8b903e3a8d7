/*
 * Maps a lazy-list index to the content type computed from that item.
 */
package com.valmevia.dir.android

private class StatementsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
