/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.valmevia.dir.android

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
