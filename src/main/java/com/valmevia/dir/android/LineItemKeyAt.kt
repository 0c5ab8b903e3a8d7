/*
 * File-private adapter that resolves an index to key(items[index]); an out-of-range index throws.
 */
package com.valmevia.dir.android

private class LineItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
