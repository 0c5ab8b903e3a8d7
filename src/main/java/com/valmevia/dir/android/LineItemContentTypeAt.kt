/*
 * File-private adapter that resolves an index to contentType(items[index]); an out-of-range index
 * throws.
 */
package com.valmevia.dir.android

private class LineItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
