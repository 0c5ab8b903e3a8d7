/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package com.valmevia.dir.android

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
